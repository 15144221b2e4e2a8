package com.fenlatra.gestionventas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import arranque.Arranque;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import servidor.ServidorVentas;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user does, from its launcher, against the stand-in server started on a free
 * port; the gateway is pointed at it through "Configurar", as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Escenario {

	protected ServidorVentas servidor;
	/** Replies that a test sets for a script's opcion, as another server version could answer. */
	private final Map<String, String> fijadas = new ConcurrentHashMap<>();

	@Before
	public void arrancarServidor() {
		servidor = new ServidorVentas(0, "stubs/servidor/semilla.txt") {
			@Override
			protected String consultas(Map<String, String> q) {
				String r = fijadas.get(CONSULTAS + q.get("opcion"));
				return r != null ? r : super.consultas(q);
			}

			@Override
			protected String descargas(Map<String, String> q) {
				String r = fijadas.get(DESCARGAS + q.get("opcion"));
				return r != null ? r : super.descargas(q);
			}
		};
		servidor.start();
	}

	/** From now on the stand-in server answers the script's opcion with this reply. */
	protected void responder(String ruta, String opcion, String respuesta) {
		fijadas.put(ruta + opcion, respuesta);
	}

	/** Stops the sender and lets the app's other threads end, so none reaches the next test. */
	@After
	public void pararApp() {
		A01_MainActivity a01 = A01_MainActivity.instance;
		if (a01 != null && a01.hiloEnviarDatos != null) {
			a01.hiloEnviarDatos.pararHilo();
			a01.hiloEnviarDatos.interrupt();
		}
		esperarHilos();
		servidor.stop();
	}

	/** The login screen with gateway 1 set to the stand-in server. */
	protected A01_MainActivity abrirConfigurada() {
		A01_MainActivity a01 = (A01_MainActivity) Arranque.lanzar();
		A10_Configuracion a10 = Arranque.abrirConfiguracion(a01, "723235");
		((EditText) a10.findViewById(R.id.p10_edt_gateway1)).setText("127.0.0.1:" + servidor.puerto());
		((ImageButton) a10.findViewById(R.id.p10_btn_ok)).performClick();
		return a01;
	}

	/** Logs in, picks the route day in the given position of A02's list and waits for A03's downloads. */
	protected A03_VistaMenu entrar(String empresa, String clave, int dia) {
		A01_MainActivity a01 = abrirConfigurada();
		Arranque.ingresar(a01, empresa, clave);
		Activity a02 = Arranque.siguiente(a01);
		AlertDialog ruta = aviso();
		shadowOf(ruta).clickOnItem(dia);
		Arranque.pulsar(ruta, DialogInterface.BUTTON_POSITIVE);
		A03_VistaMenu a03 = (A03_VistaMenu) Arranque.siguiente(a02);
		esperarDescargas();
		return a03;
	}

	/** Waits until the app's work threads, all but the periodic sender, have ended. */
	static void esperarHilos() {
		Arranque.esperar(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive()
				&& t.getClass().getName().startsWith("com.fenlatra") && !(t instanceof HiloEnviarDatos)), 60000);
	}

	/** Waits until the chained downloads have ended and their progress dialogs are gone. */
	static void esperarDescargas() {
		esperarHilos();
		Arranque.esperar(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000);
	}

	/** A23's Enviar and its "Pedido Creado"; then the sender is woken until the order has its server id. */
	protected ServidorVentas.Pedido enviar(A23_TotalPedido a23) {
		PedidoTest.pulsar(a23, R.id.p23_btn_enviar);
		assertEquals("Pedido Creado", PedidoTest.cerrar(DialogInterface.BUTTON_NEUTRAL));
		A01_MainActivity.instance.hiloEnviarDatos.interrupt();
		String enviado = "SELECT enviado FROM pedidos WHERE _id=" + LoginRutaTest.pref("id_pedido");
		Arranque.esperar(() -> LoginRutaTest.contar(enviado) > 0, 30000);
		return servidor.pedidos().stream().filter(p -> p.id() == LoginRutaTest.contar(enviado)).findFirst().get();
	}

	static String mensaje(Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	/** The latest dialog on the screen that is not a progress one, once there is one. */
	static AlertDialog aviso() {
		Arranque.esperar(Arranque::avisoVisible, 30000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void assertMensaje(String esperado) {
		assertEquals(esperado, mensaje(aviso()));
	}
}
