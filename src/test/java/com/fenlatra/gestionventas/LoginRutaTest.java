/*
 * Tests the login on A01 against the test server, the choice of route day in A02 and the downloads
 * that follow it. pref reads a value from the app's shared store and contar reads one integer from
 * its database. Replies fixed with responder give answers the server could send, such as HTML, an
 * empty route, a rejected upload or malformed rows, and each test checks the notice and whether a
 * next screen started.
 */
package com.fenlatra.gestionventas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.GridView;

import arranque.Arranque;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.InternalStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import servidor.ServidorVentas;

/** Login, route day and the first download against the stand-in server. */
public class LoginRutaTest extends Escenario {

	static String pref(String clave) {
		// The store is opened through A01's running instance, so A01 must have been launched
		// first.
		return new InternalStorage(A01_MainActivity.instance).getInfoCompartido("gestion_ventas", clave);
	}

	static int contar(String sql) {
		VentasDbAdapter db = new VentasDbAdapter(A01_MainActivity.instance);
		db.open();
		// Callers pass queries that return a single value, such as count(*), and column 0 of the
		// cursor is read as returned.
		Cursor c = db.ejecutarQuerySelect(sql);
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	@Test
	public void loginCorrectoLlegaARutaYGuardaAjustes() {
		A01_MainActivity a01 = abrirConfigurada();
		Arranque.ingresar(a01, "202", "ventas202");
		Activity a02 = Arranque.siguiente(a01);
		assertTrue(a02 instanceof A02_ListaRuta);
		assertEquals("52987654", pref("cedula_vendedor"));
		assertEquals("0", pref("recaudos"));
		// The stored base address is built from the configured gateway's host and port plus the
		// fixed script path.
		assertEquals("http://127.0.0.1:" + servidor.puerto() + "/ventas/java/", a01.IP);
	}

	@Test
	public void primerServidorQueContestaEsElQueQueda() {
		A01_MainActivity a01 = (A01_MainActivity) Arranque.lanzar();
		// Both gateways and server 2 point at port 1, while server 1 is the test server. Reaching
		// A02 with that server's address in IP shows that the addresses are tried in turn and the
		// first one that replies is kept.
		a01.gateway1 = a01.gateway2 = a01.ip_server2 = "127.0.0.1:1";
		a01.ip_server1 = "127.0.0.1:" + servidor.puerto();
		Arranque.ingresar(a01, "101", "ventas101");
		assertTrue(Arranque.siguiente(a01) instanceof A02_ListaRuta);
		assertEquals("http://127.0.0.1:" + servidor.puerto() + "/ventas/java/", a01.IP);
	}

	@Test
	public void respuestaQueNoEsJsonDaError() {
		// opcion 6 of the consultas script is answered with HTML, and the login must end with the
		// connection notice instead of advancing.
		responder(ServidorVentas.CONSULTAS, "6", "<html><body>Error interno</body></html>");
		A01_MainActivity a01 = abrirConfigurada();
		Arranque.ingresar(a01, "101", "ventas101");
		assertMensaje("No es posible conectarse con el servidor intente más tarde.");
		assertNull(shadowOf(a01).getNextStartedActivity());
	}

	@Test
	public void envioRechazadoAlIngresarNoAbreLaRuta() {
		A01_MainActivity a01 = abrirConfigurada();
		VentasDbAdapter db = new VentasDbAdapter(a01);
		db.open();
		// A customer stored before the login gives the app a record to upload, and the -1 answer
		// to opcion 7 rejects that upload.
		db.createCliente("101", "900777888", "Tienda Nueva", "Eva Soto", "3001234567", "Calle 3", "", "0", 0, true, "01", 1);
		db.close();
		responder(ServidorVentas.DESCARGAS, "7", "-1");
		Arranque.ingresar(a01, "101", "ventas101");
		// The screen's thread is busy until the login's thread ends, as on a slow device.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("VENTASADR.A01_MainActivity")) {
				try {
					t.join(30000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		assertMensaje("No es posible conectarse con el servidor intente más tarde.");
		assertNull(shadowOf(a01).getNextStartedActivity());
	}

	@Test
	public void claveErradaDaErrorYSeQueda() {
		A01_MainActivity a01 = abrirConfigurada();
		Arranque.ingresar(a01, "101", "otra");
		assertMensaje("La información ingresada no corresponde con la de ningún vendedor en el sistema.");
		assertNull(shadowOf(a01).getNextStartedActivity());
	}

	@Test
	public void sinServidorNoHayConexion() {
		A01_MainActivity a01 = abrirConfigurada();
		// The server is stopped after configuration, so the address is set but nothing answers it.
		servidor.stop();
		Arranque.ingresar(a01, "101", "ventas101");
		assertMensaje("No es posible conectarse con el servidor intente más tarde.");
		assertNull(shadowOf(a01).getNextStartedActivity());
	}

	@Test
	public void diaElegidoYPrimeraDescarga() {
		entrar("101", "ventas101", 1);
		// The day at position 1 of the list is stored as "3". The counts match the rows the server
		// seeds.
		assertEquals("3", pref("dia_ruta"));
		assertEquals(2, contar("SELECT count(*) FROM clientes"));
		assertEquals(8, contar("SELECT count(*) FROM productos"));
		assertEquals(9, contar("SELECT count(*) FROM novedades"));
		// The periodic sender keeps running after the downloads end.
		assertTrue(A01_MainActivity.instance.hiloEnviarDatos.isAlive());
	}

	@Test
	public void ultimoDiaSinSeparadorTambienSeLista() {
		// The route has three days and the last one has no trailing separator. All three are still
		// listed, the third as "Viernes".
		responder(ServidorVentas.CONSULTAS, "2", "1;3;05");
		A01_MainActivity a01 = abrirConfigurada();
		Arranque.ingresar(a01, "101", "ventas101");
		Arranque.siguiente(a01);
		AlertDialog ruta = aviso();
		assertEquals(3, ruta.getListView().getAdapter().getCount());
		assertEquals("Viernes", ruta.getListView().getAdapter().getItem(2).toString().trim());
	}

	@Test
	public void rutaVaciaDaError() {
		responder(ServidorVentas.CONSULTAS, "2", "");
		A01_MainActivity a01 = abrirConfigurada();
		Arranque.ingresar(a01, "101", "ventas101");
		Arranque.siguiente(a01);
		assertMensaje("No hay información de ruta.");
	}

	@Test
	public void clienteMalFormadoSeSaltaYLaDescargaTermina() {
		// The first row is cut short, and the second ends in "no" where the third has "0". One of
		// the three rows is stored, and the download chain still ends with every dialog closed.
		responder(ServidorVentas.DESCARGAS, "1", "900100200;01;Tienda La Esquina&"
				+ "800200300;01;Supermercado El Ahorro;Jorge Díaz;6015551234;Avenida 68;compras@elahorro.co;8000000;no&"
				+ "900100200;02;Tienda La Esquina Norte;Mario Ruiz;3104567891;Carrera 15;mario@laesquina.co;1500000;0&");
		entrar("101", "ventas101", 0);
		assertEquals(1, contar("SELECT count(*) FROM clientes"));
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void detalleDePedidoSinConexionNoEsExito() {
		// opcion 25 is answered with -2. The order from the download is still stored, while
		// hiloResultado ends false.
		responder(ServidorVentas.DESCARGAS, "25", "-2");
		entrar("101", "ventas101", 0);
		assertEquals(1, contar("SELECT count(*) FROM pedidos"));
		assertFalse(A01_MainActivity.instance.hiloResultado);
	}

	@Test
	public void carteraConFilaMalFormadaTermina() {
		A03_VistaMenu a03 = entrar("101", "ventas101", 0);
		// The reply is set after entrar so that it doesn't change the first download. Cell 3 is
		// Actualizar cartera, and of the three rows, one is stored and the notice still appears.
		responder(ServidorVentas.DESCARGAS, "5", "101;900100200;01;FV10021;2024-04-02;2024-05-02;850000.50&"
				+ "101;800200300;01;FV10033;2024-04-10;2024-05-10;2300000&101;71222333;01&");
		((GridView) a03.findViewById(R.id.p03_grv_gridView1)).performItemClick(null, 3, 3);
		assertMensaje("Cartera descargada.");
		assertEquals(1, contar("SELECT count(*) FROM cartera"));
	}

	@Test
	public void salirParaHiloYGps() {
		A03_VistaMenu a03 = entrar("202", "ventas202", 0);
		A01_MainActivity a01 = A01_MainActivity.instance;
		android.widget.GridView grid = (android.widget.GridView) a03.findViewById(R.id.p03_grv_gridView1);
		// Cell 9 is Salir. It must end the sender thread, finish A03 and leave no GPS listener
		// registered.
		grid.performItemClick(null, 9, 9);
		Arranque.esperar(() -> !a01.hiloEnviarDatos.isAlive(), 15000);
		assertTrue(a03.isFinishing());
		assertFalse(shadowOf(android.location.LocationManager.class.cast(
				a01.getSystemService(android.content.Context.LOCATION_SERVICE))).getLocationUpdateListeners().iterator().hasNext());
	}
}
