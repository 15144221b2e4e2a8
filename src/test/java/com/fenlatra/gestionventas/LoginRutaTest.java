package com.fenlatra.gestionventas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;

import arranque.Arranque;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.InternalStorage;

import org.junit.Test;

/** Login, route day and the first download against the stand-in server. */
public class LoginRutaTest extends Escenario {

	static String pref(String clave) {
		return new InternalStorage(A01_MainActivity.instance).getInfoCompartido("gestion_ventas", clave);
	}

	static int contar(String sql) {
		VentasDbAdapter db = new VentasDbAdapter(A01_MainActivity.instance);
		db.open();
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
		assertEquals("http://127.0.0.1:" + servidor.puerto() + "/ventas/java/", a01.IP);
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
		servidor.stop();
		Arranque.ingresar(a01, "101", "ventas101");
		assertMensaje("No es posible conectarse con el servidor intente más tarde.");
		assertNull(shadowOf(a01).getNextStartedActivity());
	}

	@Test
	public void diaElegidoYPrimeraDescarga() {
		entrar("101", "ventas101", 1);
		assertEquals("3", pref("dia_ruta"));
		assertEquals(2, contar("SELECT count(*) FROM clientes"));
		assertEquals(8, contar("SELECT count(*) FROM productos"));
		assertEquals(9, contar("SELECT count(*) FROM novedades"));
		assertTrue(A01_MainActivity.instance.hiloEnviarDatos.isAlive());
	}

	@Test
	public void salirParaHiloYGps() {
		A03_VistaMenu a03 = entrar("202", "ventas202", 0);
		A01_MainActivity a01 = A01_MainActivity.instance;
		android.widget.GridView grid = (android.widget.GridView) a03.findViewById(R.id.p03_grv_gridView1);
		grid.performItemClick(null, 9, 9);
		Arranque.esperar(() -> !a01.hiloEnviarDatos.isAlive(), 15000);
		assertTrue(a03.isFinishing());
		assertFalse(shadowOf(android.location.LocationManager.class.cast(
				a01.getSystemService(android.content.Context.LOCATION_SERVICE))).getLocationUpdateListeners().iterator().hasNext());
	}
}
