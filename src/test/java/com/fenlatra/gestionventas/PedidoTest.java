/*
 * Drives the sales app through Robolectric from login to finished orders and visits, then checks
 * the local SQLite tables and what the embedded test server received. menu and pedido build the
 * common path: log in, open a menu cell, search a customer and open A21. The small helpers type,
 * click and tap rows, and the ones that act idle the main looper so posted work has run before the
 * next assertion. otroVendedor changes server stock from outside the app, and the two shadow
 * classes make the Bluetooth printer fail once on demand through static flags that reset
 * themselves after one failure.
 */
package com.fenlatra.gestionventas;

import static com.fenlatra.gestionventas.LoginRutaTest.contar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import arranque.Arranque;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import servidor.ServidorVentas;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowInstrumentation;

/** Customers, visits and orders: from A20 to an order sent, uploaded and printed. */
public class PedidoTest extends Escenario {

	/** The menu cell at that position, then the screen it opens once its downloads have ended. */
	Activity menu(String empresa, String clave, int dia, int celda) {
		// The day argument goes to the login; celda is both the grid position and the item id
		// passed to the click.
		A03_VistaMenu a03 = entrar(empresa, clave, dia);
		((GridView) a03.findViewById(R.id.p03_grv_gridView1)).performItemClick(null, celda, celda);
		Activity a = Arranque.siguiente(a03);
		// Waits until the downloads the new screen started have ended, so its list already holds
		// the fetched rows.
		esperarDescargas();
		return a;
	}

	/** A20 with the customer found by that name selected, and the order opened in A21. */
	A21_ListaProductos pedido(String empresa, String clave, String nombre) {
		A20_ListaClientes a20 = (A20_ListaClientes) menu(empresa, clave, 0, 0);
		// The name search narrows the list and tocar then picks row 0, so the wanted customer must
		// come first among the matches.
		escribir(a20, R.id.p20_edt_CodigoCliente, nombre);
		pulsar(a20, R.id.p20_btn_BuscarNombreCliente);
		tocar(a20, 0);
		pulsar(a20, R.id.p20_btn_ClientesPedido);
		return (A21_ListaProductos) Arranque.siguiente(a20);
	}

	static void escribir(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	static void pulsar(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs what the click posted to the main looper, such as dialogs and list refreshes,
		// before the caller reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tocar(ListActivity a, int posicion) {
		ListView lista = a.getListView();
		// The adapter's own id for that row is passed, as a real tap would pass it, not just the
		// position.
		lista.performItemClick(null, posicion, lista.getAdapter().getItemId(posicion));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the dialog on the screen, once it is not a progress one, closed with its button. */
	static String cerrar(int boton) {
		AlertDialog d = aviso();
		String m = mensaje(d);
		Arranque.pulsar(d, boton);
		return m;
	}

	/** Finds the product by code in A21, selects it and adds it; the message A21 answers with. */
	static String agregar(A21_ListaProductos a21, String cod, String cantidad, String dcto) {
		// The product is searched by code and row 0 is taken, so the code must bring the wanted
		// product first.
		escribir(a21, R.id.p21_edt_codigo, cod);
		pulsar(a21, R.id.p21_btn_buscarcodigo);
		tocar(a21, 0);
		escribir(a21, R.id.mCantidad, cantidad);
		escribir(a21, R.id.mDescuento, dcto);
		pulsar(a21, R.id.mAdicionarProducto);
		// A21 reports each outcome, added or refused, in a dialog with a neutral button, so both
		// paths return its message.
		return cerrar(DialogInterface.BUTTON_NEUTRAL);
	}

	/** Selects the line at that position in A22, types its new quantity and changes and presses Actualizar. */
	static void actualizar(A22_ListaDetallesPedido a22, int posicion, String cantidad, String cambios) {
		tocar(a22, posicion);
		escribir(a22, R.id.mCantidadDetalle, cantidad);
		escribir(a22, R.id.mCambiosDetalle, cambios);
		pulsar(a22, R.id.mActualizarProductoDetalle);
	}

	/** A22's Confirmar with the second order novelty, then the observations in A22_1: the totals in A23. */
	static A23_TotalPedido confirmar(A22_ListaDetallesPedido a22, String observaciones) {
		pulsar(a22, R.id.p22_btn_confirmar);
		// Item 1 of the novelty list is chosen before Positive; the order then reaches the server
		// with novelty 5.
		shadowOf(Arranque.dialogo()).clickOnItem(1);
		Arranque.pulsar(Arranque.dialogo(), DialogInterface.BUTTON_POSITIVE);
		A22_1_Observaciones a221 = (A22_1_Observaciones) Arranque.siguiente(a22);
		escribir(a221, R.id.et_observaciones, observaciones);
		pulsar(a221, R.id.btn_enviar);
		// Pressing Enviar must finish A22_1 before A23 is taken as the screen it started.
		assertTrue(a221.isFinishing());
		return (A23_TotalPedido) Arranque.siguiente(a221);
	}

	static int inventario(String cod) {
		// Reads the local stock column of one product row; contar returns that single value as an
		// int.
		return contar("SELECT inventario FROM productos WHERE cod='" + cod + "'");
	}

	/** Another seller's order reaching the server meanwhile. */
	void otroVendedor(String cod, int cantidad) throws Exception {
		// The request carries one product line of cod with cantidad units for company 101, which
		// the server takes off its stock.
		try (InputStream in = new URL("http://127.0.0.1:" + servidor.puerto() + ServidorVentas.DESCARGAS
				+ "?opcion=1111&empresa=101&cedula=80123456&nit=71222333&sucursal=01&fecha=2024-01-01_10:00:00&productos=0;"
				+ cod + ";" + cantidad).openStream()) {
			// Reading the whole response makes the call return only after the server has handled
			// the order.
			in.readAllBytes();
		}
	}

	@Test
	public void visitaSubeYElClienteSaleDeLaLista() {
		A20_ListaClientes a20 = (A20_ListaClientes) menu("202", "ventas202", 0, 0);
		escribir(a20, R.id.p20_edt_CodigoCliente, "860333444");
		pulsar(a20, R.id.p20_btn_BuscarCodigoCliente);
		assertEquals(1, a20.getListAdapter().getCount());
		tocar(a20, 0);
		assertEquals("Razón social:Autoservicio La Canasta", texto(a20, R.id.p20_txtv_Razonsocial));
		pulsar(a20, R.id.p20_btn_ClientesVisita);
		AlertDialog novedades = Arranque.dialogo();
		// The third item of the novelty list is the one the server later records as novelty 13.
		shadowOf(novedades).clickOnItem(2);
		Arranque.pulsar(novedades, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Visita Creada", cerrar(DialogInterface.BUTTON_NEUTRAL));
		A20_ListaClientes nueva = (A20_ListaClientes) Arranque.siguiente(a20);
		esperarHilos();
		// After the visit the customer still appears in the list of the screen that replaces a20.
		assertEquals(1, nueva.getListAdapter().getCount());
		// Interrupting the sender thread wakes it, so the visit is uploaded now; the wait allows
		// up to 30 seconds.
		A01_MainActivity.instance.hiloEnviarDatos.interrupt();
		Arranque.esperar(() -> !servidor.visitas().isEmpty(), 30000);
		assertEquals("860333444", servidor.visitas().get(0).nit());
		assertEquals("13", servidor.visitas().get(0).novedad());
	}

	@Test
	public void menuDeClientesDescargaProductosYCartera() throws Exception {
		A20_ListaClientes a20 = (A20_ListaClientes) menu("101", "ventas101", 0, 0);
		tocar(a20, 0);
		otroVendedor("120002", 10);
		// Menu item 2 downloads products; the outside order of 10 units was taken off on the
		// server first, so the local stock reads 110.
		shadowOf(a20).clickMenuItem(2);
		assertEquals("Lista de productos descargada.", cerrar(DialogInterface.BUTTON_NEUTRAL));
		assertEquals(110, inventario("120002"));
		shadowOf(a20).clickMenuItem(3);
		assertEquals("Cartera descargada.", cerrar(DialogInterface.BUTTON_NEUTRAL));
		// Menu item 3 downloads the cartera; the customer with that NIT has two invoices.
		assertEquals(2, contar("SELECT count(*) FROM cartera WHERE nit='900100200'"));
	}

	@Test
	public void pedidoDeDosProductosConObservacionesLlegaAlServidorYBajaElInventario() throws Exception {
		A21_ListaProductos a21 = pedido("101", "ventas101", "Norte");
		// 24 units at 1800 with 5% discount give 1710 a unit and 2160 of discount, both checked on
		// the uploaded order below.
		assertEquals("Se agregó el producto: Gaseosa cola 350 ml", agregar(a21, "110001", "24", "5"));
		escribir(a21, R.id.p21_edt_codigo, "Detergente");
		pulsar(a21, R.id.p21_btn_buscarnombre);
		tocar(a21, 0);
		escribir(a21, R.id.mCantidad, "6");
		// Changes are asked for instead of a discount; that line reaches the server with novelty
		// 7.
		escribir(a21, R.id.mCambios, "1");
		pulsar(a21, R.id.mAdicionarProducto);
		// Here a first dialog is accepted with Positive before the neutral message, so agregar,
		// which expects one dialog, is not used.
		cerrar(DialogInterface.BUTTON_POSITIVE);
		cerrar(DialogInterface.BUTTON_NEUTRAL);
		pulsar(a21, R.id.p21_btn_pedido);
		A22_ListaDetallesPedido a22 = (A22_ListaDetallesPedido) Arranque.siguiente(a21);
		A23_TotalPedido a23 = confirmar(a22, "Entregar en la tarde");
		// 24 × 1710 = 41040 plus 58800 for the 6 detergents (9800 each) gives 99840; 19% IVA on it
		// is 18969.60, total 118809.60.
		assertEquals("SUBTOTAL: $ 99,840.00", texto(a23, R.id.mSubTotal));
		assertEquals("IVA: $ 18,969.60", texto(a23, R.id.mIva));
		assertEquals("TOTAL: $ 118,809.60", texto(a23, R.id.mTotal));
		// A second outside order of 10 units lands between confirming and sending, so the final
		// stock must count both.
		otroVendedor("120002", 10);
		// enviar returns the order as the server stored it.
		ServidorVentas.Pedido p = enviar(a23);
		// Sending closes the whole chain of order screens, down to A20.
		assertTrue(a23.isFinishing() && a22.isFinishing() && a21.isFinishing() && A20_ListaClientes.instance.isFinishing());
		assertEquals("02", p.sucursal());
		assertEquals("110001", p.lineas().get(0).producto());
		assertEquals(24, p.lineas().get(0).cantidad());
		assertEquals(1710, p.lineas().get(0).precio(), 0.001);
		assertEquals(6, p.lineas().get(1).cantidad());
		assertEquals(1, p.lineas().get(1).cambios());
		assertEquals("7", p.lineas().get(1).novedad());
		assertEquals("5", p.novedad());
		assertEquals(99840, p.subtotal(), 0.01);
		assertEquals(118809.6, p.total(), 0.01);
		assertEquals(2160, p.descuento(), 0.01);
		assertEquals("Entregar en la tarde", p.observaciones());
		assertEquals(456L, (long) servidor.inventario("101", "110001"));
		// Server and local stock of 120002 must both read 104, the outside orders and this one
		// included.
		assertEquals(104L, (long) servidor.inventario("101", "120002"));
		assertEquals(104, inventario("120002"));
		assertEquals(456, inventario("110001"));
	}

	@Test
	public void reglasAlAgregarYAtrasDevuelveElInventario() {
		A21_ListaProductos a21 = pedido("101", "ventas101", "Norte");
		escribir(a21, R.id.p21_edt_codigo, "Aseo");
		pulsar(a21, R.id.p21_btn_buscarlinea);
		// Searching by line name lists four products of that line.
		assertEquals(4, a21.getListAdapter().getCount());
		// Empty quantity and discount are refused before any stock change.
		assertEquals("La cantidad de productos a pedir o cambiar debe ser mayor a cero.", agregar(a21, "110003", "", ""));
		// The refused attempt still leaves 110003 selected, which the next steps rely on.
		assertEquals("Producto: Jugo de naranja 1 L", texto(a21, R.id.mInfoProd4));
		// 15% is over the product's 10% limit, so nothing is added.
		assertEquals("El descuento establecido, supera el maximo de este producto (10%)", agregar(a21, "110003", "2", "15"));
		// Fields are typed directly because asking 200 units raises a Positive confirmation before
		// the neutral message.
		escribir(a21, R.id.mCantidad, "200");
		escribir(a21, R.id.mDescuento, "10");
		pulsar(a21, R.id.mAdicionarProducto);
		Arranque.pulsar(Arranque.dialogo(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Se agregó el producto: Jugo de naranja 1 L", cerrar(DialogInterface.BUTTON_NEUTRAL));
		// 150 in stock less 200 ordered leaves -50; stock may go negative once the user accepts.
		assertEquals(-50, inventario("110003"));
		// A second line of the same product is refused.
		assertEquals("Este producto ya se encuentra en el pedido.", agregar(a21, "110003", "1", ""));
		pulsar(a21, R.id.p21_btn_atras);
		// Leaving through Atrás asks for confirmation; Positive drops the order.
		assertEquals("Este pedido no podrá modificarse en esta sesión.", cerrar(DialogInterface.BUTTON_POSITIVE));
		assertTrue(a21.isFinishing());
		// The 200 units go back, -50 + 200 = 150, and the product's order lines are deleted.
		assertEquals(150, inventario("110003"));
		assertEquals(0, contar("SELECT count(*) FROM detalles WHERE producto='110003'"));
	}

	@Test
	public void lineaActualizadaYBorradaCambianTotalesEInventario() {
		A21_ListaProductos a21 = pedido("202", "ventas202", "Canasta");
		agregar(a21, "210001", "2", "");
		agregar(a21, "220003", "3", "");
		// A company without novelties: changes on a line are saved with novelty 0.
		VentasDbAdapter db = new VentasDbAdapter(a21);
		db.open();
		db.limpiarTabla("novedades");
		db.close();
		pulsar(a21, R.id.p21_btn_pedido);
		A22_ListaDetallesPedido a22 = (A22_ListaDetallesPedido) Arranque.siguiente(a21);
		actualizar(a22, 0, "5", "1");
		assertEquals("Subtotal:40,200.00\tIVA:3,933.00\tTotal:44,133.00", texto(a22, R.id.mTotalPedidoDetalle));
		assertEquals(395, inventario("210001"));
		assertEquals(1, contar("SELECT cambios FROM detalles WHERE producto='210001'"));
		// Delete gives back the line's quantity, whatever the box shows.
		tocar(a22, 1);
		escribir(a22, R.id.mCantidadDetalle, "1");
		pulsar(a22, R.id.mEliminarProductoDetalle);
		// Only the 210001 line is left: 19500 with no IVA.
		assertEquals("Subtotal:19500.0\tIVA:0.0\tTotal:19500.0", texto(a22, R.id.mTotalPedidoDetalle));
		assertEquals(90, inventario("220003"));
		assertEquals(1, a22.getListAdapter().getCount());
	}

	@Test
	public void pedidoSinProductosDaErrorEnPedido() {
		A21_ListaProductos a21 = pedido("202", "ventas202", "Canasta");
		pulsar(a21, R.id.p21_btn_pedido);
		A22_ListaDetallesPedido a22 = (A22_ListaDetallesPedido) Arranque.siguiente(a21);
		pulsar(a22, R.id.p22_btn_confirmar);
		Arranque.pulsar(Arranque.dialogo(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("ERROR EN PEDIDO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertMensaje("Cliente sin productos registrados en pedido.");
		// No next screen was started, so the order stays in A22.
		assertNull(shadowOf(a22).getNextStartedActivity());
	}

	/** A printer that Bluetooth can't reach at the first try: no RFCOMM socket can be made. */
	@Implements(BluetoothDevice.class)
	public static class SinSocket extends ShadowBluetoothDevice {
		/**
		 * Static so the test can set it before the app makes its socket; volatile so a write from
		 * the test thread is seen by whichever thread reads it.
		 */
		static volatile boolean fallar;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			if (fallar) {
				// Cleared before throwing, so only one call fails and a retry gets a socket.
				fallar = false;
				throw new IOException("Bluetooth no disponible");
			}
			// Any later call gets Robolectric's own socket.
			return super.createRfcommSocketToServiceRecord(uuid);
		}
	}

	/** A printer that answers only the second connect of a try. */
	@Implements(BluetoothSocket.class)
	public static class ConexionLenta extends ShadowBluetoothSocket {
		static volatile boolean fallar;

		@Implementation
		protected void connect() throws IOException {
			if (fallar) {
				// Same one-shot pattern: the first connect fails and the next one reaches
				// super.connect().
				fallar = false;
				throw new IOException("Sin respuesta");
			}
			super.connect();
		}
	}

	/** A10 as A23 asked for it, with the printer's MAC; its result back in A23, whose print then ends. */
	static void configurarImpresora(A23_TotalPedido a23, String mac) {
		// A23 launched A10 for a result; that request is replayed in a real A10 instance.
		ShadowActivity.IntentForResult pedida = shadowOf(a23).getNextStartedActivityForResult();
		A10_Configuracion a10 = (A10_Configuracion) Arranque.iniciar(pedida.intent);
		escribir(a10, R.id.p00_edt_mac, mac);
		pulsar(a10, R.id.p10_btn_ok);
		// A10's result code is handed back to A23 as if A10 had returned, which lets A23 go on
		// with printing.
		shadowOf(a23).receiveResult(pedida.intent, shadowOf(a10).getResultCode(), null);
		// Printing runs off the main thread, so the ticket is complete only after this wait.
		esperarHilos();
	}

	@Test
	@Config(shadows = { SinSocket.class, ConexionLenta.class })
	public void ticketImpresoConClienteLineasYTotal() throws Exception {
		A21_ListaProductos a21 = pedido("101", "ventas101", "Norte");
		agregar(a21, "110001", "2", "");
		agregar(a21, "120003", "1", "");
		pulsar(a21, R.id.p21_btn_pedido);
		A23_TotalPedido a23 = confirmar((A22_ListaDetallesPedido) Arranque.siguiente(a21), "");
		String mac = "00:11:22:33:44:55";
		// The sink gives back the bytes the app writes through the socket of that device; it is
		// read after printing.
		InputStream impresora = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
		// Out of reach at first: the app offers to configure again; then the printer answers the second connect.
		SinSocket.fallar = true;
		// With SinSocket set, the print attempt sends the user to A10 first.
		pulsar(a23, R.id.btnImprimirPedido);
		configurarImpresora(a23, mac);
		// The first try fails with no socket, and the dialog offers to configure again.
		assertTrue(cerrar(DialogInterface.BUTTON_POSITIVE).startsWith("No se pudo conectar la impresora."));
		// The second try gets a socket, its first connect fails and a later one succeeds, so the
		// ticket is printed.
		ConexionLenta.fallar = true;
		configurarImpresora(a23, mac);
		String ticket = new String(impresora.readNBytes(impresora.available()));
		assertTrue(ticket, ticket.contains("Cliente:\tTienda La Esquina Norte\n"));
		assertTrue(ticket, ticket.contains("\nGaseosa   2X1,800.00\u001ba2" + "3,600.00"));
		assertTrue(ticket, ticket.contains("\nPapel hi  1X6,400.00\u001ba2" + "6,400.00"));
		// 2 × 1800 = 3600 plus 6400 makes 10000; with 19% IVA the ticket total is 11900.
		assertTrue(ticket, ticket.endsWith("\nTotal:\u001ba2" + "11,900.00\n\n\n\n"));
	}

	@Test
	public void pedidoCambiadoDesdeA09LlegaAlServidor() {
		// Menu cell 7 opens the list of stored orders.
		A09_ListaPedidos a09 = (A09_ListaPedidos) menu("101", "ventas101", 0, 7);
		// Counted first to check later that changing an order adds no new one on the server.
		int pedidos = servidor.pedidos().size();
		tocar(a09, 0);
		pulsar(a09, R.id.p09_btn_cambiar_pedido);
		A22_ListaDetallesPedido a22 = (A22_ListaDetallesPedido) Arranque.siguiente(a09);
		actualizar(a22, 0, "30", "0");
		assertEquals("Subtotal:112,800.00\tIVA:21,432.00\tTotal:134,232.00", texto(a22, R.id.mTotalPedidoDetalle));
		pulsar(a22, R.id.p22_btn_agregar_producto);
		A21_ListaProductos a21 = (A21_ListaProductos) Arranque.siguiente(a22);
		agregar(a21, "110003", "2", "10");
		pulsar(a21, R.id.p21_btn_pedido);
		// Pedido in A21 closes it and goes back to the A22 that opened it.
		assertTrue(a21.isFinishing());
		// A22 is restarted by hand, as on returning to it, so its list shows the product just
		// added.
		ShadowInstrumentation.getInstrumentation().callActivityOnRestart(a22);
		// Each updated line keeps its own discount, not the one of the product added last.
		actualizar(a22, 1, "5", "0");
		actualizar(a22, 2, "3", "0");
		ServidorVentas.Pedido p = enviar(confirmar(a22, ""));
		// The changed order replaces the stored one, so the server's count stays the same.
		assertEquals(pedidos, servidor.pedidos().size());
		assertEquals(30, p.lineas().get(0).cantidad());
		assertEquals(1800, p.lineas().get(0).precio(), 0.001);
		assertEquals(9800, p.lineas().get(1).precio(), 0.001);
		assertEquals("110003", p.lineas().get(2).producto());
		assertEquals(3, p.lineas().get(2).cantidad());
		assertEquals(4050, p.lineas().get(2).precio(), 0.001);
		assertEquals(474L, (long) servidor.inventario("101", "110001"));
	}
}
