/*
 * Drives the screens of the main menu from A03: product search and refresh in A04, the memory
 * screen, creating a prospect in A08 and then an order for it, the indicator charts in A40 and
 * their download, and the day's markers on A07's map. Each test logs in with entrar, taps a grid
 * cell by position with celda and takes the started screen with Arranque.siguiente. The grid
 * positions follow ImageAdapter's order. visita and responder put data or replies on the test
 * server beforehand.
 */
package com.fenlatra.gestionventas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import arranque.Arranque;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.DescargarIndicadores2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import servidor.ServidorVentas;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Products, memory, prospects, indicators and map, opened from the main menu (A03). */
public class MenuConsultasTest extends Escenario {

	/** Taps the cell of A03's grid at that position. */
	static void celda(A03_VistaMenu a03, int pos) {
		((GridView) a03.findViewById(R.id.p03_grv_gridView1)).performItemClick(null, pos, pos);
	}

	/** Taps the row of a list screen at that position. */
	static void tocar(ListActivity a, int pos) {
		ListView l = a.getListView();
		// The row id is taken from the list so that click handlers that use it get the real id
		// instead of the position.
		l.performItemClick(null, pos, l.getItemIdAtPosition(pos));
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The product names a list screen shows. */
	static List<String> listados(ListActivity a) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < a.getListAdapter().getCount(); i++) {
			// Each item of the list's cursor adapter is its cursor moved to that row, so the name
			// is read again on every step.
			Cursor c = (Cursor) a.getListAdapter().getItem(i);
			r.add(c.getString(c.getColumnIndexOrThrow("nombre_producto")));
		}
		return r;
	}

	/** A04 opened from the menu of company 101. */
	A04_ConsultarProductos productos() {
		A03_VistaMenu a03 = entrar("101", "ventas101", 0);
		// Cell 1 is Consultar productos.
		celda(a03, 1);
		return (A04_ConsultarProductos) Arranque.siguiente(a03);
	}

	@Test
	public void productoPorNombreMuestraPrecioEInventario() {
		A04_ConsultarProductos a04 = productos();
		assertEquals(8, a04.getListAdapter().getCount());
		((EditText) a04.findViewById(R.id.mCodigo)).setText("ml");
		a04.findViewById(R.id.p04_btn_buscarnombre).performClick();
		assertEquals(List.of("Gaseosa cola 350 ml", "Agua mineral 600 ml", "Té helado limón 500 ml",
				"Lavaloza líquido 500 ml"), listados(a04));
		tocar(a04, 1);
		assertEquals("Precio($):1200", texto(a04, R.id.mInfoProd5));
		assertEquals("Inventario:360", texto(a04, R.id.mInfoProd8));
	}

	@Test
	public void codigoDeBarrasCodigoYLinea() {
		A04_ConsultarProductos a04 = productos();
		EditText codigo = a04.findViewById(R.id.mCodigo);
		// With the code field empty, the code search lists all eight products.
		a04.findViewById(R.id.p04_btn_buscarcodigo).performClick();
		assertEquals(8, a04.getListAdapter().getCount());
		a04.findViewById(R.id.p04_btn_buscarBarcode).performClick();
		// The barcode button starts the scanner's SCAN intent for a result, and the returned
		// SCAN_RESULT is written into the code field.
		Intent scan = shadowOf(a04).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(a04).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "120002"));
		assertEquals("120002", codigo.getText().toString());
		a04.findViewById(R.id.p04_btn_buscarcodigo).performClick();
		assertEquals(List.of("Detergente en polvo 1 kg"), listados(a04));
		codigo.setText("Ase");
		// A line search for "Ase" lists four products.
		a04.findViewById(R.id.p04_btn_buscarlinea).performClick();
		assertEquals(4, a04.getListAdapter().getCount());
	}

	/** Waits for the app's threads to end, checks the notice they left and closes it. */
	static void aviso(String esperado) {
		// The threads are awaited first because the notice appears only when the download ends.
		esperarHilos();
		assertMensaje(esperado);
		Arranque.pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
	}

	@Test
	public void actualizarDescargaEnSitio() {
		A04_ConsultarProductos a04 = productos();
		VentasDbAdapter db = new VentasDbAdapter(a04);
		db.open();
		// productos is emptied first so that the Menu.FIRST refresh is shown to refill it with all
		// eight rows.
		db.limpiarTabla("productos");
		db.close();
		shadowOf(a04).clickMenuItem(Menu.FIRST);
		aviso("Lista de productos descargada.");
		assertEquals(8, LoginRutaTest.contar("SELECT count(*) FROM productos"));
		// The test holds A04, so A03 is reached through its static instance. Cells 2 and 3 run the
		// products and cartera downloads.
		celda(A03_VistaMenu.instance, 2);
		aviso("Lista de productos descargada.");
		celda(A03_VistaMenu.instance, 3);
		aviso("Cartera descargada.");
		assertEquals(4, LoginRutaTest.contar("SELECT count(*) FROM cartera"));
	}

	@Test
	public void memoriaCuentaUnPedidoPorEnviar() {
		A03_VistaMenu a03 = entrar("101", "ventas101", 0);
		Location fijo = new Location(LocationManager.GPS_PROVIDER);
		fijo.setLatitude(4.65);
		fijo.setLongitude(-74.05);
		// A simulated fix is set before the order so that the memory screen has a latitude to
		// show.
		shadowOf((LocationManager) a03.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fijo);
		celda(a03, 0);
		A20_ListaClientes a20 = (A20_ListaClientes) Arranque.siguiente(a03);
		tocar(a20, 0);
		// Starting an order for the first customer from A20 is what the memory screen then counts
		// as one pending order.
		a20.findViewById(R.id.p20_btn_ClientesPedido).performClick();
		celda(a03, 4);
		Activity a05 = Arranque.siguiente(a03);
		assertEquals("No de Pedidos Represados: 1", texto(a05, R.id.mMemoriaPedidos));
		assertEquals("No Clientes Act: 3", texto(a05, R.id.mMemoriaClientes));
		assertEquals("Latitud: 4.65", texto(a05, R.id.mMemoriaLatitud));
	}

	/** Opens A08 from the menu and fills the form; the branch only where the screen shows it. */
	A08_Prospectos prospecto(String empresa, String clave, String nit, String email) {
		A03_VistaMenu a03 = entrar(empresa, clave, 0);
		celda(a03, 8);
		A08_Prospectos a08 = (A08_Prospectos) Arranque.siguiente(a03);
		((EditText) a08.findViewById(R.id.p08_edt_NIT)).setText(nit);
		EditText sucursal = a08.findViewById(R.id.p08_edt_sucursal);
		// The branch field is absent from company 202's screen, as prospectoSinSucursal shows.
		if (sucursal != null) {
			sucursal.setText("01");
		}
		((EditText) a08.findViewById(R.id.p08_edt_RazonSocial)).setText("Tienda Nueva");
		((EditText) a08.findViewById(R.id.p08_edt_Telefono)).setText("3001234567");
		((EditText) a08.findViewById(R.id.p08_edt_Contacto)).setText("Eva Ríos");
		((EditText) a08.findViewById(R.id.p08_edt_Direccion)).setText("Calle 9 # 9-99");
		((EditText) a08.findViewById(R.id.p08_edt_Email)).setText(email);
		a08.findViewById(R.id.p08_btn_crear_prospecto).performClick();
		return a08;
	}

	@Test
	public void prospectoLlegaAlServidorYAClientes() {
		A08_Prospectos a08 = prospecto("101", "ventas101", "901000111", "eva@tiendanueva.co");
		esperarHilos();
		assertMensaje("El prospecto ha sido creado exitosamente");
		// Locally the prospect is stored as a customer with branch 01 and prospecto set to 0.
		assertEquals(1, LoginRutaTest.contar("SELECT count(*) FROM clientes WHERE nit='901000111' AND sucursal='01' AND prospecto=0"));
		ServidorVentas.Cliente c = servidor.clientes().stream().filter(x -> x.nit().equals("901000111")).findFirst().get();
		assertEquals("Tienda Nueva", c.razonSocial());
		assertEquals("01", c.sucursal());
		Arranque.pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		// A20 was not opened in this session: the prospect's order is still a new one.
		A21_ListaProductos a21 = (A21_ListaProductos) Arranque.siguiente(a08);
		// The server's order count is taken first, so that exactly one new order must arrive. That
		// order is 12 units of product 110002 for the new NIT and branch.
		int pedidos = servidor.pedidos().size();
		PedidoTest.agregar(a21, "110002", "12", "");
		PedidoTest.pulsar(a21, R.id.p21_btn_pedido);
		ServidorVentas.Pedido p = enviar(PedidoTest.confirmar((A22_ListaDetallesPedido) Arranque.siguiente(a21), ""));
		assertEquals(pedidos + 1, servidor.pedidos().size());
		assertEquals("901000111", p.nit());
		assertEquals("01", p.sucursal());
	}

	@Test
	public void prospectoConCorreoMaloOYaEnRutaNoSeCrea() {
		// The email lacks a dotted domain and is refused. The NIT tried next is already on the
		// route, and it is refused as well.
		A08_Prospectos a08 = prospecto("101", "ventas101", "901000111", "eva@tiendanueva");
		assertMensaje("El Email es incorrecto.");
		Arranque.pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		((EditText) a08.findViewById(R.id.p08_edt_NIT)).setText("800200300");
		((EditText) a08.findViewById(R.id.p08_edt_Email)).setText("eva@tiendanueva.co");
		a08.findViewById(R.id.p08_btn_crear_prospecto).performClick();
		assertMensaje("Este cliente ya se encuentra en la ruta.");
		esperarHilos();
		// Neither attempt may leave a prospect on the server.
		assertTrue(servidor.clientes().stream().noneMatch(ServidorVentas.Cliente::prospecto));
	}

	@Test
	public void prospectoSinSucursal() {
		prospecto("202", "ventas202", "901000222", "eva@tiendanueva.co");
		esperarHilos();
		assertMensaje("El prospecto ha sido creado exitosamente");
		assertEquals(1, servidor.clientes().stream().filter(x -> x.nit().equals("901000222")).count());
	}

	/** A no-sale visit that another device of the seller uploaded (opcion=10), as the server holds it. */
	void visita(String empresa, String cedula, String novedad, String nit, String sucursal, String fecha) {
		try {
			// The request calls opcion 10 of the descargas script over HTTP, as the app would. The
			// stream is opened only to send the request and is closed without being read.
			URI.create("http://127.0.0.1:" + servidor.puerto() + ServidorVentas.DESCARGAS + "?opcion=10&empresa=" + empresa
					+ "&cedula=" + cedula + "&novedad=" + novedad + "&nit=" + nit + "&sucursal=" + sucursal + "&fecha=" + fecha
					+ "&latitud=4.6&longitud=-74.1&fecha_gps=").toURL().openStream().close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void indicadoresAbrenSuGraficaYEficienciaDiaria() {
		// The server holds one visit on a Tuesday of this month; company 202 plans two customers on Tuesdays.
		LocalDate martes = LocalDate.now(ZoneOffset.ofHours(-5)).withDayOfMonth(1)
				.with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY));
		visita("202", "52987654", "13", "830111222", "0", martes + "_10:00:00");
		A03_VistaMenu a03 = entrar("202", "ventas202", 0);
		celda(a03, 5);
		A40_TipoIndicador a40 = (A40_TipoIndicador) Arranque.siguiente(a03);
		Activity grafica = null;
		// The nine indicator rows are opened from last to first, so grafica ends as row 0's chart.
		// Each one must show a GraphicalView.
		for (int i = 8; i >= 0; i--) {
			tocar(a40, i);
			grafica = Arranque.siguiente(a40);
			assertTrue(((ViewGroup) grafica.findViewById(android.R.id.content)).getChildAt(0) instanceof GraphicalView);
		}
		XYMultipleSeriesDataset datos = (XYMultipleSeriesDataset) grafica.getIntent().getSerializableExtra(ChartFactory.DATASET);
		assertEquals("Eficiencia", datos.getSeriesAt(0).getTitle());
		// The series is indexed by day of the month minus one. One visited customer of two planned
		// gives 1 / 2 × 100 = 50.
		assertEquals(1.0 / 2 * 100, datos.getSeriesAt(0).getY(martes.getDayOfMonth() - 1), 0);
	}

	/**
	 * After the first arrival, downloads the indicators again, with the notice at the end, when the
	 * server gives this reply to opcion=26.
	 */
	void indicadores(String respuesta) {
		A03_VistaMenu a03 = entrar("101", "ventas101", 0);
		responder(ServidorVentas.DESCARGAS, "26", respuesta);
		// The downloader is called directly, with the step named here as the next one. The reply
		// was fixed just before the call.
		new DescargarIndicadores2(a03).descargaIndicadores(1, "descargarProductos");
		esperarHilos();
	}

	@Test
	public void indicadoresIncompletosAvisanYLaCadenaSigue() {
		// This reply has two '&'-separated parts where the full reply has six. The notice reports
		// no indicators, no progress dialog stays up and hiloCorre moves on to the next step.
		indicadores("5,6,49,2&6,3");
		aviso("No hay información de indicadores.");
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals("descargarProductos", A01_MainActivity.instance.hiloCorre);
	}

	@Test
	public void diaVisitadoSinNumeroQuedaEnCero() {
		// The entry whose last field is empty is stored with numero 0. The expected 75 is 750000
		// out of 1000000 as a percentage.
		indicadores("4,5,49,;5,6,49,2&5,3;6,3&&&1000000&750000");
		aviso("Indicadores actualizados.");
		assertEquals(1, LoginRutaTest.contar("SELECT count(*) FROM visita WHERE tipo=1 AND dia=4 AND numero=0"));
		assertEquals(75.0, A01_MainActivity.instance.CUMPLIMIENTO_VENTAS, 0);
	}

	@Test
	public void mapaMuestraLosPuntosDelDia() {
		// The expected markers are the server's orders and visits dated today, counted after the
		// new visit is added.
		String hoy = LocalDate.now(ZoneOffset.ofHours(-5)).toString();
		visita("101", "80123456", "3", "900100200", "01", hoy + "_07:15:00");
		long puntos = Stream.concat(servidor.pedidos().stream().map(ServidorVentas.Pedido::fecha),
				servidor.visitas().stream().map(ServidorVentas.Visita::fecha))
				.filter(f -> f.startsWith(hoy)).count();
		A03_VistaMenu a03 = entrar("101", "ventas101", 0);
		celda(a03, 6);
		A07_Mapa a07 = (A07_Mapa) Arranque.siguiente(a03);
		GoogleMap[] mapa = new GoogleMap[1];
		((MapFragment) a07.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
		Arranque.esperar(() -> mapa[0] != null && mapa[0].getMarkers().size() == puntos, 30000);
		List<Marker> marcas = mapa[0].getMarkers();
		// The camera ends on the last marker. Clicking the first marker returns false, which
		// leaves the default handling to move the camera onto it.
		assertEquals(marcas.get(marcas.size() - 1).getPosition(), mapa[0].getCameraPosition().target);
		assertEquals("Cliente: Tienda La Esquina", marcas.get(0).getTitle());
		assertFalse(mapa[0].clickMarker(marcas.get(0)));
		assertEquals(marcas.get(0).getPosition(), mapa[0].getCameraPosition().target);
	}
}
