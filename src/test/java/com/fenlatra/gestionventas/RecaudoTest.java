/*
 * Covers collections: selecting a customer, downloading its cartera, marking invoices in A30 as
 * paid in full, in part or not at all, splitting the amount among payment types in A31 and
 * confirming in A32. facturas reaches A30 from login, recaudo and pago answer the dialogs of A30
 * and A31, and dosFacturas with confirmacion build the common case of 870500 due. Tests then check
 * the local cartera and recaudo tables, the dialogs shown and what the embedded server received
 * once the sender thread uploads.
 */
package com.fenlatra.gestionventas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import arranque.Arranque;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import servidor.ServidorVentas;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Invoices and collections: A30, A31 and A32 up to the uploaded collection. */
public class RecaudoTest extends Escenario {

	/** Logs in, opens Clientes, selects the customer, downloads its cartera and presses Recaudo. */
	private Activity facturas(String empresa, String clave, String nit) {
		A03_VistaMenu a03 = entrar(empresa, clave, 0);
		((GridView) a03.findViewById(R.id.p03_grv_gridView1)).performItemClick(null, 0, 0);
		A20_ListaClientes a20 = (A20_ListaClientes) Arranque.siguiente(a03);
		esperarDescargas();
		ListView lista = a20.getListView();
		int i = 0;
		// Scans customer rows until one's nit column matches; the customer must be listed, as the
		// loop stops only on a match.
		while (!nit.equals(((Cursor) lista.getItemAtPosition(i)).getString(
				((Cursor) lista.getItemAtPosition(i)).getColumnIndexOrThrow("nit")))) {
			i++;
		}
		lista.performItemClick(null, i, lista.getItemIdAtPosition(i));
		// Menu item 3 downloads the cartera of the selected customer; its dialog is read but left
		// open.
		shadowOf(a20).clickMenuItem(3);
		assertEquals("Cartera descargada.", mensaje(aviso()));
		a20.findViewById(R.id.p20_btn_ClientesRecaudo).performClick();
		return Arranque.siguiente(a20);
	}

	/** Taps a child of a group of an expandable list, as the user does. */
	private static void tocar(ExpandableListView lista, int grupo) {
		// The group is expanded first, since a collapsed group's children have no flat position.
		lista.expandGroup(grupo);
		// Child 0 of the group becomes its position in the flat list, which is what
		// performItemClick takes.
		int pos = lista.getFlatListPosition(ExpandableListView.getPackedPositionForChild(grupo, 0));
		lista.performItemClick(null, pos, 0);
	}

	/** In A30: chooses "Recaudo Total" (0), "Recaudo Parcial" (1, with the amount) or "Sin Recaudo" (2). */
	private static void recaudo(A30_ListaExpFacturas a30, int factura, int tipo, String valor) {
		tocar(a30.getExpandableListView(), factura);
		AlertDialog d = Arranque.dialogo();
		shadowOf(d).clickOnItem(tipo);
		Arranque.pulsar(d, DialogInterface.BUTTON_POSITIVE);
		// Only the partial choice asks for an amount, so callers pass null for the other two.
		if (valor != null) {
			d = Arranque.dialogo();
			((EditText) d.findViewById(R.id.edt_ValorPagar)).setText(valor);
			Arranque.pulsar(d, DialogInterface.BUTTON_POSITIVE);
		}
	}

	/** In A31: fills a payment type; cheque (1) and consignación (2) also take number and bank. */
	private static void pago(A31_TipoRecaudo a31, int grupo, String... campos) {
		tocar(a31.getExpandableListView(), grupo);
		AlertDialog d = Arranque.dialogo();
		// Cheque and consignación dialogs have value, number and bank boxes; the others only a
		// value box.
		int[] ids = grupo == 1 || grupo == 2 ? new int[]{R.id.p31b_alert_dialog_edtValor,
				R.id.p31b_alert_dialog_edtNumero, R.id.p31b_alert_dialog_edtBanco}
				: new int[]{R.id.p31a_alert_dialog_edtValor};
		// Values fill the boxes in that order, so fewer values leave the later boxes as they were.
		for (int i = 0; i < campos.length; i++) {
			((EditText) d.findViewById(ids[i])).setText(campos[i]);
		}
		Arranque.pulsar(d, DialogInterface.BUTTON_POSITIVE);
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A30 with FV10021 (850000) paid in full and 20500 of FV10057 (420500). */
	private A30_ListaExpFacturas dosFacturas() {
		A30_ListaExpFacturas a30 = (A30_ListaExpFacturas) facturas("101", "ventas101", "900100200");
		// FV10021 paid in full plus 20500 of FV10057: 850000 + 20500 = 870500 to be covered in
		// A31.
		recaudo(a30, 0, 0, null);
		recaudo(a30, 1, 1, "20500");
		return a30;
	}

	/** From A30 on to A32, with the 870500 of dosFacturas paid in cash. */
	private static Activity confirmacion(A30_ListaExpFacturas a30) {
		a30.findViewById(R.id.p30_ext_btn_tipo_recaudo).performClick();
		A31_TipoRecaudo a31 = (A31_TipoRecaudo) Arranque.siguiente(a30);
		pago(a31, 0, "870500");
		a31.findViewById(R.id.p31_btn_resumen).performClick();
		return Arranque.siguiente(a31);
	}

	@Test
	public void listaDeFacturasDelServidor() {
		ListActivity a30 = (ListActivity) facturas("202", "ventas202", "830111222");
		ListView lista = a30.getListView();
		assertEquals(1, lista.getCount());
		lista.performItemClick(null, 0, lista.getItemIdAtPosition(0));
		String t = Arranque.textos(a30);
		assertTrue(t, t.contains("Factura: F20011\nFecha factura: 2024-04-05\nFecha vencimiento: 2024-05-05\n"
				+ "Valor: $640000\nValor a pagar: $0"));
	}

	@Test
	public void parcialMayorQueLaFacturaSeRechaza() {
		A30_ListaExpFacturas a30 = (A30_ListaExpFacturas) facturas("101", "ventas101", "900100200");
		// 420501 is one more than FV10057's 420500, so it is refused and no invoice gets state 1.
		recaudo(a30, 1, 1, "420501");
		assertEquals("El valor a pagar es mayor al de la factura.", mensaje(aviso()));
		assertEquals(0, LoginRutaTest.contar("SELECT count(*) FROM cartera WHERE estado = 1"));
	}

	@Test
	public void a31NoSigueDescuadradoNiConChequeIncompleto() {
		A30_ListaExpFacturas a30 = dosFacturas();
		// PAGE_UP also opens A31.
		a30.onKeyDown(KeyEvent.KEYCODE_PAGE_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
		A31_TipoRecaudo a31 = (A31_TipoRecaudo) Arranque.siguiente(a30);
		pago(a31, 0, "900000");
		// 870500 due less 900000 paid gives -29500, shown in red.
		assertEquals("Diferencia: -29500", texto(a31, R.id.p31_txtv_Diferencia));
		assertEquals(a31.getResources().getColor(R.color.rojo),
				((TextView) a31.findViewById(R.id.p31_txtv_Diferencia)).getCurrentTextColor());
		a31.findViewById(R.id.p31_btn_resumen).performClick();
		AlertDialog error = aviso();
		assertEquals("El Valor a pagar es diferente al del recaudo.", mensaje(error));
		Arranque.pulsar(error, DialogInterface.BUTTON_NEUTRAL);
		pago(a31, 0, "500000");
		// The cheque number is left empty, so A31 refuses the summary.
		pago(a31, 1, "370500", "", "Bancolombia");
		a31.findViewById(R.id.p31_btn_resumen).performClick();
		assertEquals("Debe completar todos los campos del cheque.", mensaje(aviso()));
		assertNull(shadowOf(a31).getNextStartedActivity());
	}

	@Test
	public void recaudoConfirmadoLlegaAlServidor() {
		A30_ListaExpFacturas a30 = dosFacturas();
		a30.findViewById(R.id.p30_ext_btn_tipo_recaudo).performClick();
		A31_TipoRecaudo a31 = (A31_TipoRecaudo) Arranque.siguiente(a30);
		pago(a31, 0, "500000");
		pago(a31, 1, "370500", "77123", "Bancolombia");
		a31.findViewById(R.id.p31_btn_resumen).performClick();
		Activity a32 = Arranque.siguiente(a31);
		a32.findViewById(R.id.p32_btn_confirmar).performClick();
		AlertDialog ok = aviso();
		assertEquals("Recaudo Creado.", mensaje(ok));
		// Once the collection is created, the customer's invoices are gone from the local cartera.
		assertEquals(0, LoginRutaTest.contar("SELECT count(*) FROM cartera WHERE nit = '900100200'"));
		Arranque.pulsar(ok, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(a32.isFinishing() && a31.isFinishing() && a30.isFinishing());

		// Wakes the sender so the upload happens now; each wait allows 30 seconds.
		A01_MainActivity.instance.hiloEnviarDatos.interrupt();
		Arranque.esperar(() -> !servidor.recaudos().isEmpty(), 30000);
		ServidorVentas.Recaudo r = servidor.recaudos().get(0);
		assertEquals(870500, r.total(), 0);
		assertEquals(List.of("500000", "370500", "77123", "Bancolombia", "0"), List.of(r.campos().get("vefectivo"),
				r.campos().get("vcheque"), r.campos().get("ncheque"), r.campos().get("bcheque"), r.campos().get("vconsignacion")));
		assertEquals(List.of(new ServidorVentas.Pago("900100200", "FV10057", 20500, "2", "1"),
				new ServidorVentas.Pago("900100200", "FV10021", 850000, "1", "0")), r.facturas());
		assertNull(servidor.saldo("101", "FV10021"));
		// FV10021 has no balance left on the server, and FV10057 keeps 420500 - 20500 = 400000.
		assertEquals(400000, servidor.saldo("101", "FV10057"), 0);
		// The local recaudo row is deleted after the upload.
		Arranque.esperar(() -> LoginRutaTest.contar("SELECT count(*) FROM recaudo") == 0, 30000);
	}

	@Test
	public void menuTipoDeRecaudoAbreA31() {
		A30_ListaExpFacturas a30 = dosFacturas();
		assertEquals("Facturas a pagar: 2", texto(a30, R.id.p30_exp_txtv_FacturasPagar));
		shadowOf(a30).clickMenuItem(Menu.FIRST);
		A31_TipoRecaudo a31 = (A31_TipoRecaudo) Arranque.siguiente(a30);
		// Nothing is paid yet, so the whole 870500 shows as the difference.
		assertEquals("Diferencia: 870500", texto(a31, R.id.p31_txtv_Diferencia));
	}

	@Test
	public void listaDeFacturasCierraElCursorQueReemplaza() {
		Activity primera = facturas("202", "ventas202", "830111222");
		ActivityController<A30_ListaFacturas> c = Robolectric.buildActivity(A30_ListaFacturas.class,
				primera.getIntent()).setup();
		Cursor anterior = ((SimpleCursorAdapter) c.get().getListAdapter()).getCursor();
		// The restart makes the activity load a new cursor; the one kept above must then be
		// closed.
		c.pause().stop().restart().resume();
		assertTrue(anterior.isClosed());
		assertEquals(1, c.get().getListView().getCount());
	}

	@Test
	public void sinNingunRecaudoNoSigueAA31() {
		A30_ListaExpFacturas a30 = (A30_ListaExpFacturas) facturas("101", "ventas101", "900100200");
		// Only invoice 0 is set to Sin Recaudo; the other one is left unmarked.
		recaudo(a30, 0, 2, null);
		a30.findViewById(R.id.p30_ext_btn_tipo_recaudo).performClick();
		assertEquals("Al menos una factura debe tener recaudo.", mensaje(aviso()));
		assertNull(shadowOf(a30).getNextStartedActivity());
	}

	@Test
	public void tipoCanceladoNoQuedaMarcadoEnOtraFactura() {
		A30_ListaExpFacturas a30 = (A30_ListaExpFacturas) facturas("101", "ventas101", "900100200");
		tocar(a30.getExpandableListView(), 1);
		AlertDialog d = Arranque.dialogo();
		shadowOf(d).clickOnItem(1);
		// Cancelling after choosing item 1 must leave no choice behind for the next invoice.
		Arranque.pulsar(d, DialogInterface.BUTTON_NEGATIVE);
		tocar(a30.getExpandableListView(), 0);
		assertEquals(0, Arranque.dialogo().getListView().getCheckedItemPosition());
	}

	@Test
	public void masDeCincuentaFacturasNoQuedanProcesadas() {
		A30_ListaExpFacturas a30 = dosFacturas();
		VentasDbAdapter db = new VentasDbAdapter(a30);
		db.open();
		// 49 more invoices for the same customer, with the two marked in dosFacturas, go past the
		// 50 the message names.
		for (int i = 0; i < 49; i++) {
			db.createCartera(101, "900100200", "01", "FX" + i, "2024-04-01", "2024-05-01", 1000, 1000, 1);
		}
		db.close();
		confirmacion(a30).findViewById(R.id.p32_btn_confirmar).performClick();
		assertEquals("Recaudo no registrado. M\u00e1ximo n\u00famero de registros 50.", mensaje(aviso()));
		// The refused collection marks no invoice as processed.
		assertEquals(0, LoginRutaTest.contar("SELECT count(*) FROM cartera WHERE procesado = 1"));
	}

	@Test
	public void dobleConfirmacionGuardaUnSoloRecaudo() {
		A30_ListaExpFacturas a30 = dosFacturas();
		// The sender is stopped, so the stored collections stay in the table to be counted.
		HiloEnviarDatos hilo = A01_MainActivity.instance.hiloEnviarDatos;
		// pararHilo and interrupt stop the sender's loop; waiting until it dies keeps it from
		// uploading and deleting the rows.
		hilo.pararHilo();
		hilo.interrupt();
		Arranque.esperar(() -> !hilo.isAlive(), 30000);
		Activity a32 = confirmacion(a30);
		a32.findViewById(R.id.p32_btn_confirmar).performClick();
		// A second press straight after the first must not store another collection.
		a32.findViewById(R.id.p32_btn_confirmar).performClick();
		assertEquals("Recaudo Creado.", mensaje(aviso()));
		esperarHilos();
		assertEquals(1, LoginRutaTest.contar("SELECT count(*) FROM recaudo"));
		assertEquals("1501", LoginRutaTest.pref("consecutivo"));
		// No error report was logged under the ACRA tag.
		assertEquals(List.of(), ShadowLog.getLogsForTag("ACRA"));
	}
}
