/*
 * Exercises Bluetooth through Robolectric's shadows: choosing the gateway device in A11 and
 * logging in through it, the cases where that device can't be reached, leaving A11 while it
 * connects, picking and saving a printer in A10 and printing to it from A23, and the crash
 * handler's toast and log. The pasarela helper runs a background thread that plays the device's
 * side. It hands each connection's streams to PasarelaBluetooth.atender and counts the served
 * connections in servidas. The @After method interrupts that thread so it does not outlive its
 * test.
 */
package com.fenlatra.gestionventas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.ListView;

import arranque.Arranque;
import servidor.PasarelaBluetooth;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth gateway device, the gateway and printer set-up, and crash reports. */
public class BluetoothConfiguracionTest extends Escenario {

	/**
	 * This is the device-side thread of the current test, left null when a test doesn't start one.
	 */
	private Thread pasarela;
	/**
	 * This counter is incremented on the device thread and read on the test thread, hence the
	 * atomic type.
	 */
	private final AtomicInteger servidas = new AtomicInteger();

	@After
	public void pararPasarela() {
		if (pasarela != null) {
			// The interrupt ends the loop once it surfaces as an IOException, as enDosPaquetes
			// raises while it waits.
			pasarela.interrupt();
		}
	}

	static BluetoothDevice dispositivo(String mac, String nombre) {
		// The shadow gives the device the name that the screens show or filter on; null leaves it
		// unnamed.
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(d).setName(nombre);
		return d;
	}

	/** Discovery finds the device: the stack's broadcast, delivered on the main thread. */
	static void encontrar(Activity a, BluetoothDevice d) {
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		// Idling the main looper runs the app's ACTION_FOUND receivers before the caller looks at
		// the lists.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric hands every RFCOMM socket the app opens from one shared object, whatever the device. */
	static ShadowBluetoothSocket conexion(BluetoothDevice d) throws IOException {
		// The UUID is random because it doesn't select the socket. The result is the app's side of
		// that shared connection, so a test can block it or read what the app wrote.
		return shadowOf(d.createRfcommSocketToServiceRecord(UUID.randomUUID()));
	}

	/**
	 * The gateway device's peer: as the device's stack would, the host gives it each connection's
	 * ends, its replies cut in two packets, then a fresh socket for the next one.
	 */
	private void pasarela(BluetoothDevice d) {
		pasarela = new Thread(() -> {
			try {
				while (true) {
					// Each turn takes the socket that the app's next connect will get. atender
					// reads the bytes the app wrote from the output sink and answers through the
					// input feeder, wrapped so that replies arrive split.
					BluetoothSocket b = d.createRfcommSocketToServiceRecord(UUID.randomUUID());
					ShadowBluetoothSocket s = shadowOf(b);
					PasarelaBluetooth.atender(s.getOutputStreamSink(), enDosPaquetes(s.getInputStreamFeeder(), b.getInputStream()));
					servidas.incrementAndGet();
					// Resetting the shadow state after a served connection makes the next
					// createRfcommSocketToServiceRecord, on both sides, yield a new socket.
					ShadowBluetoothDevice.reset();
				}
			} catch (IOException e) {
				// interrupted at the end of the test
			}
		});
		pasarela.start();
	}

	/**
	 * The link carries each frame in two packets, the first ending inside its first multi-byte
	 * character, as a long reply can arrive; the second goes once the app has read the first.
	 */
	static OutputStream enDosPaquetes(OutputStream haciaApp, InputStream llegada) {
		return new FilterOutputStream(haciaApp) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// corte counts the leading ASCII bytes, which are the non-negative Java bytes, and
				// the +1 takes the first byte of the first multi-byte character into packet one.
				// For example, with "añ" encoded in UTF-8 as 61 C3 B1, corte stops at 1, becomes
				// 2, and the packets are 61 C3 and B1. With no such character, corte reaches len,
				// min keeps it there and the second write is empty.
				int corte = 0;
				while (corte < len && b[off + corte] >= 0) {
					corte++;
				}
				corte = Math.min(corte + 1, len);
				out.write(b, off, corte);
				out.flush();
				try {
					// The loop polls the app's own input until it has drained packet one, so the
					// second packet can't join it in a single read.
					while (llegada.available() > 0) {
						Thread.sleep(1);
					}
				} catch (InterruptedException e) {
					// An interrupt during the wait becomes an IOException, which ends the device
					// thread's loop.
					throw new InterruptedIOException();
				}
				out.write(b, off + corte, len - corte);
			}
		};
	}

	/** The connection menu, Bluetooth: the list of devices to pick the gateway from. */
	static A11_ListaDispositivos listaDispositivos(A01_MainActivity a01) {
		// Menu item 2 opens the connection menu. Item 1 of its list is Bluetooth, confirmed with
		// the positive button, after which A01 starts A11.
		shadowOf(a01).clickMenuItem(2);
		shadowOf(Arranque.dialogo()).clickOnItem(1);
		Arranque.pulsar(Arranque.dialogo(), DialogInterface.BUTTON_POSITIVE);
		return (A11_ListaDispositivos) Arranque.siguiente(a01);
	}

	/** Scan, discovery finds the gateway device and the user picks it. */
	private void elegirPasarela(A11_ListaDispositivos a11) {
		// The scan is started before the broadcast so that A11 is discovering when ACTION_FOUND
		// arrives. The device thread starts before the pick so that a peer is serving when the app
		// connects.
		a11.findViewById(R.id.p11_btn_button_scan).performClick();
		BluetoothDevice d = dispositivo("00:11:22:33:44:55", "PASARELA");
		pasarela(d);
		encontrar(a11, d);
		shadowOf((ListView) a11.findViewById(R.id.p11_list_new_devices)).performItemClick(0);
	}

	@Test
	public void loginPorLaPasarelaBluetoothLlegaARutaYDescargaElDia() {
		A01_MainActivity a01 = abrirConfigurada();
		A11_ListaDispositivos a11 = listaDispositivos(a01);
		// The request is kept so that A11's result can be handed back to A01 with receiveResult,
		// as the framework would after A11 finishes.
		Intent pedido = shadowOf(a01).peekNextStartedActivityForResult().intent;
		elegirPasarela(a11);
		assertMensaje("Dispositivo configurado correctamente");
		Arranque.pulsar(Arranque.dialogo(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_OK, shadowOf(a11).getResultCode());
		shadowOf(a01).receiveResult(pedido, Activity.RESULT_OK, null);
		Arranque.ingresar(a01, "202", "ventas202");
		// Every request crosses the device thread and the split packets, hence the long wait. The
		// check uses ">=" so that any further connections the app opens don't fail it.
		Arranque.esperar(() -> shadowOf(a01).peekNextStartedActivity() != null, 120000);
		assertTrue(servidas.get() >= 3); // handshake, gateway, login (server 1 answers it)
		Activity a02 = Arranque.siguiente(a01);
		assertTrue(a02 instanceof A02_ListaRuta);
		assertEquals("52987654", LoginRutaTest.pref("cedula_vendedor"));
		AlertDialog ruta = aviso();
		shadowOf(ruta).clickOnItem(0);
		Arranque.pulsar(ruta, DialogInterface.BUTTON_POSITIVE);
		Arranque.siguiente(a02);
		// After the day is confirmed, A03's downloads run in the background through the gateway;
		// the wait ends once two customers are stored.
		Arranque.esperar(() -> LoginRutaTest.contar("SELECT count(*) FROM clientes") == 2, 120000);
		assertEquals(1, LoginRutaTest.contar("SELECT count(*) FROM clientes WHERE razonsocial='Almacén Don Pedro'"));
	}

	@Test
	public void pasarelaEmparejadaFueraDeAlcanceAvisaServicioNoDisponible() throws IOException {
		BluetoothDevice d = dispositivo("00:11:22:33:44:66", "PASARELA");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(d));
		A11_ListaDispositivos a11 = listaDispositivos((A01_MainActivity) Arranque.lanzar());
		// Every RFCOMM socket is the same object, so closing it here is what the app's later
		// connect meets.
		d.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // out of reach: connecting fails
		shadowOf((ListView) a11.findViewById(R.id.p11_list_paired_devices)).performItemClick(0);
		AlertDialog conectando = ShadowAlertDialog.getLatestAlertDialog();
		// The "connecting" dialog is captured before the wait and must be dismissed once the
		// failure notice replaces it.
		Arranque.esperar(() -> mensaje(ShadowAlertDialog.getLatestAlertDialog()).equals("Servicio no disponible."), 30000);
		assertFalse(conectando.isShowing());
	}

	@Test
	@Config(shadows = PedidoTest.SinSocket.class)
	public void pasarelaSinSocketAvisaServicioNoDisponible() {
		BluetoothDevice d = dispositivo("00:11:22:33:44:67", "PASARELA");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(d));
		A11_ListaDispositivos a11 = listaDispositivos((A01_MainActivity) Arranque.lanzar());
		// The flag is set once A11 is open, just before the pick from the paired list.
		PedidoTest.SinSocket.fallar = true; // the RFCOMM socket can't be made
		shadowOf((ListView) a11.findViewById(R.id.p11_list_paired_devices)).performItemClick(0);
		Arranque.esperar(() -> mensaje(ShadowAlertDialog.getLatestAlertDialog()).equals("Servicio no disponible."), 30000);
	}

	@Test
	public void salirMientrasConectaNoAbreDialogos() throws IOException {
		A11_ListaDispositivos a11 = listaDispositivos((A01_MainActivity) Arranque.lanzar());
		ShadowBluetoothSocket s = conexion(dispositivo("00:11:22:33:44:55", "PASARELA"));
		// blockConnect holds the app's connect call until unblockConnect. Meanwhile A11 is
		// finished and destroyed, so the connect returns to a screen that is gone.
		s.blockConnect(); // still connecting when the user leaves
		elegirPasarela(a11);
		AlertDialog conectando = ShadowAlertDialog.getLatestAlertDialog();
		a11.finish();
		// onDestroy is called directly so that the screen's teardown has run before the connect is
		// released.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a11);
		s.unblockConnect();
		// Waiting for the connecting thread and then idling the main looper runs whatever that
		// thread posted. The assert then shows that no new dialog appeared.
		esperarHilos();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(conectando, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void buscarImpresorasConUnaEmparejadaSinNombre() {
		A10_Configuracion a10 = Arranque.abrirConfiguracion((A01_MainActivity) Arranque.lanzar(), "723235");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(
				dispositivo("00:11:22:AA:BB:04", null), dispositivo("00:11:22:AA:BB:01", "WOOSIM")));
		a10.findViewById(R.id.p00_btn_buscarimpresoras).performClick();
		assertEquals(1, ((ListView) a10.findViewById(R.id.p00_list_impresoras)).getCount());
	}

	@Test
	public void gatewayGuardadoEsElQuePideElSiguienteLogin() {
		// abrirConfigurada saves gateway 1 pointing at the test server. A second launch of A01
		// must read it back for the login to reach A02.
		abrirConfigurada();
		A01_MainActivity a01 = (A01_MainActivity) Arranque.lanzar();
		Arranque.ingresar(a01, "202", "ventas202");
		assertTrue(Arranque.siguiente(a01) instanceof A02_ListaRuta);
	}

	@Test
	public void impresoraWoosimEncontradaSeGuardaYSeUsaAlImprimir() throws IOException {
		A03_VistaMenu a03 = entrar("101", "ventas101", 0);
		((GridView) a03.findViewById(R.id.p03_grv_gridView1)).performItemClick(null, 7, 7);
		A09_ListaPedidos a09 = (A09_ListaPedidos) Arranque.siguiente(a03);
		shadowOf(a09.getListView()).performItemClick(0);
		a09.findViewById(R.id.p09_btn_cambiar_pedido).performClick();
		Activity a23 = PedidoTest.confirmar((A22_ListaDetallesPedido) Arranque.siguiente(a09), "");
		a23.findViewById(R.id.btnImprimirPedido).performClick();
		// Imprimir opens A10 for a result here, and the intent is kept so that RESULT_OK can be
		// returned to A23 later.
		Intent configurar = shadowOf(a23).peekNextStartedActivityForResult().intent;
		A10_Configuracion a10 = (A10_Configuracion) Arranque.siguiente(a23);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(
				dispositivo("00:11:22:AA:BB:01", "WOOSIM"), dispositivo("00:11:22:AA:BB:02", "OTRO")));
		a10.findViewById(R.id.p00_btn_buscarimpresoras).performClick();
		encontrar(a10, dispositivo("00:11:22:AA:BB:03", "WOOSIM"));
		ListView lista = (ListView) a10.findViewById(R.id.p00_list_impresoras);
		assertEquals(2, lista.getCount());
		shadowOf(lista).performItemClick(1);
		a10.findViewById(R.id.p10_btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a10).getResultCode());
		shadowOf(a23).receiveResult(configurar, Activity.RESULT_OK, null);
		// After the result, the printing runs on a worker thread. esperarHilos lets it finish
		// before the saved address is checked in memory and in the configuracion table.
		esperarHilos();
		assertEquals("00:11:22:AA:BB:03", A01_MainActivity.instance.macImpresora);
		assertEquals(1, LoginRutaTest.contar("SELECT count(*) FROM configuracion WHERE macimp='00:11:22:AA:BB:03'"));
		// conexion returns the shared socket, whose sink holds every byte the app wrote to the
		// printer.
		InputStream impresora = conexion(dispositivo("00:11:22:AA:BB:03", "WOOSIM")).getOutputStreamSink();
		assertTrue(new String(impresora.readNBytes(impresora.available())).contains("PEDIDO REALIZADO"));
	}

	@Test
	public void fallaMuestraAvisoYRegistraElReporte() {
		A01_MainActivity a01 = (A01_MainActivity) Arranque.lanzar();
		// The line number is set before the crash so that the report can include it.
		shadowOf(a01.getSystemService(TelephonyManager.class)).setLine1Number("3104567890");
		// The default handler is called directly on the test thread instead of throwing, so the
		// test keeps running to read the toast and the "ACRA" log entries.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("falla"));
		assertEquals(a01.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("ACRA").stream().anyMatch(l -> l.msg.contains("IllegalStateException: falla")
				&& l.msg.contains("Telefono=3104567890")));
	}
}
