/*
 * Checks the login screen just after launch, driven through Arranque: the version it shows, the
 * order in which empty fields are reported, the about dialog, the code that guards the
 * configuration screen, and that GraficaLineas puts each series' points into the intent it builds.
 */
package com.fenlatra.gestionventas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import arranque.Arranque;
import com.fenlatra.gestionventas.graficas.GraficaLineas;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen as the app starts, before any server is reached. */
@RunWith(RobolectricTestRunner.class)
public class A01MainActivityTest {

	@Test
	public void abreConCamposYVersion() {
		A01_MainActivity a01 = (A01_MainActivity) Arranque.lanzar();
		assertNotNull(a01.findViewById(R.id.p01_edt_Usuario));
		assertNotNull(a01.findViewById(R.id.p01_edt_Clave));
		assertEquals("V_1_1.0", ((TextView) a01.findViewById(R.id.p01_txv_version)).getText().toString());
		assertTrue(Arranque.textos(a01).contains("V_1_1.0"));
	}

	@Test
	public void aceptarPideEmpresaYLuegoClave() {
		A01_MainActivity a01 = (A01_MainActivity) Arranque.lanzar();
		// With both fields empty, only the missing company is reported. The notice is closed
		// before the second attempt so that assertMensaje reads the new one.
		Arranque.ingresar(a01, "", "");
		Escenario.assertMensaje("Debe ingresar el código de la empresa.");
		Arranque.pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Arranque.ingresar(a01, "101", "");
		Escenario.assertMensaje("Debe ingresar la clave.");
	}

	@Test
	public void acercaDeMuestraLaVersion() {
		A01_MainActivity a01 = (A01_MainActivity) Arranque.lanzar();
		// Menu item 3 opens the about dialog, whose build line joins the version and the build.
		shadowOf(a01).clickMenuItem(3);
		AlertDialog d = Arranque.dialogo();
		assertEquals("Version:1|Build:1.0", ((TextView) d.findViewById(R.id.about_build)).getText().toString());
	}

	@Test
	public void configurarPideElCodigo() {
		A01_MainActivity a01 = (A01_MainActivity) Arranque.lanzar();
		// A wrong code returns null and starts no activity. The code that follows, as accepted by
		// the screen, opens A10 with gateway 1 already filled.
		assertNull(Arranque.abrirConfiguracion(a01, "1234"));
		Escenario.assertMensaje("Código de ingreso inválido.");
		assertNull(shadowOf(a01).getNextStartedActivity());
		Arranque.pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		A10_Configuracion a10 = Arranque.abrirConfiguracion(a01, "723235");
		assertEquals("203.0.113.10", ((EditText) a10.findViewById(R.id.p10_edt_gateway1)).getText().toString());
	}

	@Test
	public void graficaLlevaSusSeries() {
		// Series 1, "Real", has y values 50, 100 and 75 over x values 1, 2 and 3. Its point at
		// index 1 is therefore 100, and series 0's third x is 3.
		GraficaLineas g = new GraficaLineas("Eficiencia", "Día", "%", new String[] { "Meta", "Real" },
				new double[] { 1, 2, 3 }, new double[][] { { 80, 80, 80 }, { 50, 100, 75 } }, 0, 4, 0, 100,
				new int[] { 1, 2 }, new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND }, 4, 5);
		Intent i = g.execute(RuntimeEnvironment.getApplication());
		XYMultipleSeriesDataset datos = (XYMultipleSeriesDataset) i.getSerializableExtra(ChartFactory.DATASET);
		assertEquals(2, datos.getSeriesCount());
		assertEquals("Real", datos.getSeriesAt(1).getTitle());
		assertEquals(100, datos.getSeriesAt(1).getY(1), 0);
		assertEquals(3, datos.getSeriesAt(0).getX(2), 0);
	}
}
