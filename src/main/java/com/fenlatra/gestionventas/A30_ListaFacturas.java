/*
 * Lists the invoices in the "cartera" table for the client whose nit and branch are held in shared
 * internal storage, and shows the details of the one tapped. onCreate fills the header labels from
 * storage and hides the branch label when the "sucursal" setting is 0. It then makes sure the main
 * activity's GPS object and data-sending thread exist, and fillData binds a cursor of matching
 * rows to the list. onListItemClick runs a second query by nit and row _id and copies dates and
 * amounts into the labels. onResume and onRestart rebuild the database adapter and refill the
 * list, and all three depend on A01_MainActivity.instance being set.
 */
package com.fenlatra.gestionventas;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;

public class A30_ListaFacturas extends ListActivity implements View.OnClickListener {

	// //////////////////////////////////////////////////////////////
	// // Variables globales
	// //////////////////////////////////////////////////////////////
	private TextView txtvCodigoCliente, txtvSucursal, txtvRazonSocial,
			txtvFactura, txtvValor, txtvFechaFactura, txtvFechaVencimiento,
			txtvValorPagar;

	/**
	 * Hold the tapped invoice's number and amount as text; onListItemClick writes them and nothing
	 * else in this class reads them.
	 */
	private String valor = "", factura = "";

	private ImageButton btnAtras;

	/**
	 * Tag used by Log.d in onListItemClick.
	 */
	private static String TAG = "A30_ListaFacturas";

	private VentasDbAdapter dbVentas;
	private LinearLayout linearLayout;

	/**
	 * Paired index by index with toCartera: the column "factura" is shown in the view
	 * text_table_row of each list row.
	 */
	private String[] fromCartera;

	private int[] toCartera;

	// //////////////////////////////////////////////////////////////
	// // Componentes
	// //////////////////////////////////////////////////////////////

	protected Context context;
	public InternalStorage internalStorage;// memoria interna

	/**
	 * Reassigned in onCreate, onResume and onRestart, so it refers to the most recently shown
	 * instance of this screen.
	 */
	public static A30_ListaFacturas instance;// instancia

	// //////////////////////////////////////////////////////////////
	// // Eventos
	// //////////////////////////////////////////////////////////////

	// Evento onCreate de la aplicacion
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.p30_lista_facturas);

		// asigna el elemento de la base de datos
		dbVentas = new VentasDbAdapter(this);

		// asigna el contexto
		context = this;
		// asigna la memoria interna
		internalStorage = new InternalStorage(context);

		txtvCodigoCliente = (TextView) findViewById(R.id.p30_txtv_CodigoCliente);
		txtvCodigoCliente.setText("C\u00f3digo: "
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"nit_cliente"));

		txtvSucursal = (TextView) findViewById(R.id.p30_txtv_sucursal);
		txtvSucursal.setText("Sucursal: "
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"sucursal_cliente"));

		txtvRazonSocial = (TextView) findViewById(R.id.p30_txtv_RazonSocial);
		txtvRazonSocial.setText("Raz\u00f3n social: "
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"razon_social"));

		txtvFactura = (TextView) findViewById(R.id.p30_txtv_Factura);
		txtvFactura.setText("Factura:");

		txtvFechaFactura = (TextView) findViewById(R.id.p30_txtv_FechaFactura);
		txtvFechaFactura.setText("Fecha factura: ");

		txtvFechaVencimiento = (TextView) findViewById(R.id.p30_txtv_FechaVencimiento);
		txtvFechaVencimiento.setText("Fecha vencimiento: ");

		txtvValor = (TextView) findViewById(R.id.p30_txtv_Valor);
		txtvValor.setText("Valor: ");

		txtvValorPagar = (TextView) findViewById(R.id.p30_txtv_ValorPagar);
		txtvValorPagar.setText("Valor a pagar: ");

		// parseInt throws NumberFormatException if the stored value is not a number; a value of 0
		// takes the branch label out of the layout, so it leaves no gap.
		if (Integer.parseInt(internalStorage.getInfoCompartido(
				"gestion_ventas", "sucursal")) == 0) {

			linearLayout = (LinearLayout) findViewById(R.id.p30_LinearLayout);
			linearLayout.removeView(txtvSucursal);

		}

		btnAtras = (ImageButton) findViewById(R.id.p30_btn_atras);
		btnAtras.setOnClickListener(this);

		// Set before validarHilos and fillData run.
		instance = this;
		validarHilos();

		fillData();

		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d(TAG, "onListItemClick" + Long.toString(id));

		Cursor cFacturas = null;

		dbVentas.open();
		// Filters by nit and by the tapped row's _id, but not by branch; id is the _id value the
		// cursor adapter supplied for that row.
		cFacturas = dbVentas.ejecutarQuerySelect("Select * from cartera where nit ="
				+ DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas",
						"nit_cliente")) + " and _id=" + id);
		dbVentas.close();

		factura = cFacturas.getString(cFacturas.getColumnIndexOrThrow("factura"));
		txtvFactura.setText("Factura: " + factura);

		txtvFechaFactura.setText("Fecha factura: "
				+ cFacturas.getString(cFacturas.getColumnIndexOrThrow("fechafactura")));

		txtvFechaVencimiento.setText("Fecha vencimiento: "
				+ cFacturas.getString(cFacturas.getColumnIndexOrThrow("fechavencimiento")));

		// Read with getInt, so any fractional part of the amount is not shown.
		valor = String.valueOf(cFacturas.getInt(cFacturas.getColumnIndexOrThrow("valor")));
		txtvValor.setText("Valor: $" + valor);

		txtvValorPagar.setText("Valor a pagar: $"
				+ cFacturas.getInt(cFacturas.getColumnIndexOrThrow("valorpagar")));
		
		cFacturas.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rta = false;

		// Acciones segun la tecla capturada
		switch (keyCode) {
		// Tecla re pag: se cierra la actividad
		case KeyEvent.KEYCODE_PAGE_UP:

			// Page-up closes the screen, and returning true keeps the default key handling from
			// also running.
			finish();

			rta = true;
			break;

		// Otros : segun el procedimiento por defecto
		default:

			rta = super.onKeyDown(keyCode, event);
			break;
		}
		return rta;
	}

	@SuppressWarnings("deprecation")
	private void fillData() {
		Cursor cFacturas = null;

		dbVentas.open();
		// sqlEscapeString wraps each value in quotes and doubles inner quotes, so a stored value
		// O'Neil becomes 'O''Neil' in the query.
		cFacturas = dbVentas.ejecutarQuerySelect("SELECT * FROM cartera WHERE nit ="
				+ DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas",
						"nit_cliente"))
				+ " AND sucursal ="
				+ DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas",
						"sucursal_cliente")));
		dbVentas.close();

		// creacion y asignacion del cursor en el listview de facturas
		fromCartera = new String[] { "factura" };
		toCartera = new int[] { R.id.text_table_row };
		SimpleCursorAdapter scCartera = new SimpleCursorAdapter(this,
				R.layout.table_row, cFacturas, fromCartera, toCartera);

		// The adapter being replaced no longer needs its cursor, so it is closed.
		SimpleCursorAdapter anterior = (SimpleCursorAdapter) getListAdapter();
		this.setListAdapter(scCartera);
		// The first call, from onCreate, finds no previous adapter.
		if (anterior != null) {
			anterior.getCursor().close();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(btnAtras)) {
			finish();
		}
	}

	// Valida si los hilos de GPS y Envio de Datos estan activos
	public void validarHilos() {

		// Each object is created only when the main activity has none, so the repeated calls from
		// onCreate, onResume and onRestart start at most one sending thread.
		if (A01_MainActivity.instance.gps == null) {
			A01_MainActivity.instance.gps = new GPS(this);
		}

		// Envio de datos del GPS al webservice
		if (A01_MainActivity.instance.hiloEnviarDatos == null) {
			A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(
					this);
			A01_MainActivity.instance.hiloEnviarDatos.start();
		}
	}

	@Override
	protected void onResume() {
		Log.d("onResume", "3");
		// A fresh adapter is built on every resume, and fillData runs again; because onCreate also
		// calls fillData, a first launch runs the list query twice.
		dbVentas = new VentasDbAdapter(this);
		validarHilos();

		fillData();
		instance = this;
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.d("onResume", "3");
		// Android follows onRestart with onResume, so returning to this screen refills the list
		// twice; each refill closes the cursor of the adapter it replaces.
		dbVentas = new VentasDbAdapter(this);
		validarHilos();
		instance = this;
		fillData();
		super.onRestart();
	}
}
