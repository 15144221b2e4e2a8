/*
 * Lists the products stored in the local sales database and shows the details of the one the user
 * taps. Settings read from the "global" table decide what appears: the barcode button, the
 * discount row, and the line-search button with its two line labels. Each search (all products, by
 * code, by name, by line prefix, or a code scanned by an external app and put into the code field)
 * swaps the list adapter for a SimpleCursorAdapter that shows nombre_producto. dbVentas is opened
 * and closed around every query. validarHilos makes sure the GPS object and the data-sending
 * thread shared through A01_MainActivity.instance exist before the list loads.
 */
package com.fenlatra.gestionventas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.DescargarProductos;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;

public class A04_ConsultarProductos extends ListActivity implements View.OnClickListener {
	
	private VentasDbAdapter dbVentas;

	private LinearLayout llBotones;

	private LinearLayout llLinearLayout;

	private EditText edtCodigo;

	private Button btnBuscarCodigo ;
	
	private Button btnBuscarNombre;
	
	private Button btnBuscarLinea;

	private TableLayout tlDatosProducto;
	
	private TextView mInfoProd1;
	private TextView mInfoProd2;
	private TextView mInfoProd3;
	private TextView mInfoProd4;
	private TextView mInfoProd5;
	private TextView mInfoProd6;
	private TextView mInfoProd7;
	private TextView mInfoProd8;
	private TextView mInfoProd9;

	private TableRow trInfoDescuento;
	
	private Button btnBuscarBarcode;
	
	private ImageButton btnAtras;

	/**
	 * Raw "linea" setting from the global table. onCreate and each resume parse it into lin, but
	 * only onCreate acts on it (0 hides line search).
	 */
	private String linea;				//paramatro para control de manejador de linea
	private int lin;					//paramatro para control de manejador de linea
	
	private AlertDialog dialogErrores;
	private String textoError; // para colocar el mensaje de error
	private String tituloError;
	
	private final static String TAG = "A04_ConsultarProductos";
	private static final int ACTUALIZAR = Menu.FIRST;
	
	private static final int DIALOGO_ERROR1 = 0;
	
	private String barcode;

	/**
	 * Static handle to the latest instance. It is reassigned in onCreate, onResume and onRestart,
	 * used to build dbVentas, and passed to DescargarProductos.
	 */
	public static A04_ConsultarProductos instancia  = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.p04_consultarproductos);
		instancia  = this;

		dbVentas = new VentasDbAdapter(instancia);
		textoError = "";
		tituloError = "";
		edtCodigo = (EditText)findViewById(R.id.mCodigo);
		btnBuscarCodigo = (Button)findViewById(R.id.p04_btn_buscarcodigo);
		btnBuscarCodigo.setOnClickListener(this);
		btnBuscarNombre = (Button)findViewById(R.id.p04_btn_buscarnombre);
		btnBuscarNombre.setOnClickListener(this);
		btnBuscarLinea = (Button)findViewById(R.id.p04_btn_buscarlinea);
		btnBuscarLinea.setOnClickListener(this);
		
		btnBuscarBarcode = (Button)findViewById(R.id.p04_btn_buscarBarcode);
		btnBuscarBarcode.setOnClickListener(this);
		dbVentas.open();
		// Row 1 of the global table. Only the value "1" (after trimming) shows the scan button;
		// any other value hides it with GONE.
		barcode = dbVentas.getStringFieldTable("global","barcode",1);
		dbVentas.close();
		if(barcode.trim().equals("1")){
			btnBuscarBarcode.setVisibility(View.VISIBLE);
		} else {
			btnBuscarBarcode.setVisibility(View.GONE);
		}
		btnAtras = (ImageButton)findViewById(R.id.p04_btn_atras);
		btnAtras.setOnClickListener(this);


		tlDatosProducto = (TableLayout) findViewById(R.id.tlDatosProducto);
		
		mInfoProd1 = (TextView) findViewById(R.id.mInfoProd1);
		mInfoProd1.setText("Código Linea:");
		mInfoProd2 = (TextView) findViewById(R.id.mInfoProd2);
		mInfoProd2.setText("Linea:");
		mInfoProd3 = (TextView) findViewById(R.id.mInfoProd3);
		mInfoProd3.setText("Código Producto:");
		mInfoProd4 = (TextView) findViewById(R.id.mInfoProd4);
		mInfoProd4.setText("Producto:");
		mInfoProd5 = (TextView) findViewById(R.id.mInfoProd5);
		mInfoProd5.setText("Precio($):");
		mInfoProd6 = (TextView) findViewById(R.id.mInfoProd6);
		mInfoProd6.setText("IVA(%):");
		mInfoProd7 = (TextView) findViewById(R.id.mInfoProd7);
		mInfoProd7.setText("Embarque:");
		mInfoProd8 = (TextView) findViewById(R.id.mInfoProd8);
		mInfoProd8.setText("Inventario:");
		
		mInfoProd9 = (TextView) findViewById(R.id.mInfoProd9);
		mInfoProd9.setText("Descuento:");

		trInfoDescuento = (TableRow) findViewById(R.id.trInfoDescuento);
		String dctoXProducto="0";

		dbVentas.open();
		// getValGlobal's result is turned into a string and parsed with Integer.parseInt, so the
		// stored setting must be an integer. 1 shows the discount row and any other number hides
		// it.
		dctoXProducto = String.valueOf(dbVentas.getValGlobal("dcto_producto"));
		dbVentas.close();

		Log.i(TAG, "dctoXProducto "+dctoXProducto);
		if(Integer.parseInt(dctoXProducto)!=1){
			trInfoDescuento.setVisibility(View.GONE);
		}else{
			trInfoDescuento.setVisibility(View.VISIBLE);
		}

		llBotones = (LinearLayout)findViewById(R.id.p04_ll_botones);
		llLinearLayout = (LinearLayout)findViewById(R.id.p04_linearlayout);
		dbVentas.open();
		linea = dbVentas.getStringFieldTable("global", "linea", 1);
		dbVentas.close();
		Log.d(TAG, "Linea " + linea);
		// lin comes from the same parse, so linea must also be an integer string.
		lin = Integer.parseInt(linea);		
		// With lin 0 the line-search button and the two line labels are removed from their
		// parents, not just hidden. They stay gone for the life of this instance, even if a later
		// resume reads a different value.
		if(lin==0){
			llBotones.removeView(btnBuscarLinea);
			llLinearLayout.removeView(mInfoProd1);
			llLinearLayout.removeView(mInfoProd2);
		}
		
		// Runs before fillData so the shared GPS and sending thread exist while this screen is in
		// use.
		validarHilos();
		fillData();
		registerForContextMenu(getListView());
	}
	
	/**
	 * Request code 0 matches the one Barcodelaunch uses. Only a RESULT_OK scan writes SCAN_RESULT
	 * into the code field; a cancelled scan leaves the field as it was. The user still has to
	 * press the code-search button to query.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
	    if(requestCode == 0){
	        if(resultCode == RESULT_OK){
	            String contents = intent.getStringExtra("SCAN_RESULT");
                Log.d("A04_ConsultaProductos", "************************scaneer:"+contents);
                edtCodigo.setText(contents);
	        }   
	    }
	}

	
	@Override
	public void onClick(View v) {
		if(v.equals(btnBuscarCodigo)){
			// Code search is skipped when the field is empty. Name and line searches below run
			// even with empty text; for line search that becomes LIKE '%', which matches every
			// product with a non-null nombre_linea.
			if(!edtCodigo.getText().toString().equals("")){
				//Ocultar teclado
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtCodigo.getWindowToken(), 0);
				fillDataBusquedaCodigo();
			}
		}else if(v.equals(btnBuscarNombre)){
			//Ocultar teclado
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtCodigo.getWindowToken(), 0);
			fillDataBusquedaNombre();
		} else if(v.equals(btnBuscarLinea)){
			//Ocultar teclado
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtCodigo.getWindowToken(), 0);
			fillDataBusquedaLinea();
		} else if(v.equals(btnBuscarBarcode)){
			//Ocultar teclado
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtCodigo.getWindowToken(), 0);
			// On a device whose Build.DEVICE is "i886" the scanner is not launched; an alert with
			// the autofocus message is shown instead.
			if (!Build.DEVICE.equals("i886"))
			{
				Barcodelaunch();
			} else {
				SetMessage("Alerta", "Este dispositivo no soporta autofoco");				
			}
		}  else if(v.equals(btnAtras)){
			finish();
		}
			
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Single options item; its id ACTUALIZAR is handled in onMenuItemSelected.
		menu.add(0, ACTUALIZAR, 0, "ACTUALIZAR").setIcon(R.drawable.adelanteatras1);
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Cursor Producto ;
		dbVentas.open();
		// The id is the row's _id column as supplied by the SimpleCursorAdapter. It is passed as
		// text to look up one product whose columns fill the detail labels.
		Producto = dbVentas.fetchProducto(String.valueOf(id));
		dbVentas.close();
		mInfoProd1.setText("Código Línea: "+Producto.getString(Producto.getColumnIndexOrThrow("codigo_linea")));
		mInfoProd2.setText("Linea: "+Producto.getString(Producto.getColumnIndexOrThrow("nombre_linea")));
		tlDatosProducto.setStretchAllColumns(true);
		tlDatosProducto.setShrinkAllColumns(true);
		mInfoProd3.setText("Código Producto: "+Producto.getString(Producto.getColumnIndexOrThrow("cod")));
		mInfoProd4.setText("Producto: "+Producto.getString(Producto.getColumnIndexOrThrow("nombre_producto")));
		mInfoProd5.setText("Precio($):"+Producto.getString(Producto.getColumnIndexOrThrow("precio")));
		mInfoProd6.setText("IVA(%):"+Producto.getString(Producto.getColumnIndexOrThrow("iva")));
		mInfoProd7.setText("Embarque: "+Producto.getString(Producto.getColumnIndexOrThrow("embalaje")));
		mInfoProd8.setText("Inventario:"+Producto.getString(Producto.getColumnIndexOrThrow("inventario")));

		String dctoXProducto="0";

		dbVentas.open();
		dctoXProducto = String.valueOf(dbVentas.getValGlobal("dcto_producto"));
		dbVentas.close();

		Log.i(TAG, "dctoXProducto "+dctoXProducto);
		Log.i(TAG, "DESCUENTO AL PROD "+Producto.getInt(Producto.getColumnIndexOrThrow("descuento")));
		// The discount label is rewritten only when dcto_producto is 1. Otherwise the row stays
		// hidden from onCreate and keeps its placeholder text.
		if(Integer.parseInt(dctoXProducto)==1){
			mInfoProd9.setText("Descuento Máximo: "+Producto.getInt(Producto.getColumnIndexOrThrow("descuento"))+"%");
		}
		Producto.close();
	}

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case ACTUALIZAR : 
			A01_MainActivity.instance.hiloCorre = "descargarProductos";
			A01_MainActivity.instance.hiloResultado = true;
			new DescargarProductos(instancia).descargaProductos(1,"");
			fillData();
		break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onResume() {
		Log.d("onResume", "3");
		instancia = this;
		dbVentas = new VentasDbAdapter(this);
		dbVentas.open();
		linea = dbVentas.getStringFieldTable("global", "linea", 1);
		dbVentas.close();
		Log.d(TAG, "Linea " + linea);
		lin = Integer.parseInt(linea);
		validarHilos();
		fillData();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.d("onResume", "3");
		instancia = this;
		dbVentas = new VentasDbAdapter(this);
		dbVentas.open();
		linea = dbVentas.getStringFieldTable("global", "linea", 1);
		dbVentas.close();
		Log.d(TAG, "Linea " + linea);
		lin = Integer.parseInt(linea);
		validarHilos();
		fillData();
		super.onRestart();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {

		case DIALOGO_ERROR1:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			alertDialog.setTitle(tituloError);
			alertDialog.setMessage(textoError);

			alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
				{													
					// The PAGE_UP key also dismisses the error dialog. Returning false lets the
					// key event continue to other handlers.
					if (keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						dismissDialog(DIALOGO_ERROR1);
					}
					return false;
				}
			});

			dialogErrores = alertDialog.create();
			dialog = dialogErrores;
			break;
		}
		return dialog;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean resul = false;
		// PAGE_UP acts as a back key and closes the screen. All other keys get the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_PAGE_UP) {
			finish();
			resul = true;
		}
		else {
			resul = super.onKeyDown(keyCode, event);
		}
		return resul;
	}
	/**
	 * Shows every product. clearData detaches the old adapter before the new cursor is bound.
	 */
	private void fillData() {
		// Limpiar todos los datos
		clearData();

		// Llena los datos desde la base de datos y se traslada al SimpleCursorAdapter
		dbVentas.open();
		Cursor cursorProductos = dbVentas.fetchAllProductos();
		// The activity takes over the cursor's lifecycle, so it is deactivated and requeried along
		// with the activity rather than closed here.
		startManagingCursor(cursorProductos);

		// Maps the nombre_producto column into text_table_row of the table_row layout. All four
		// list fillers use this same mapping.
		String[] fromProductos = new String[] { "nombre_producto" };
		int[] toProductos = new int[] { R.id.text_table_row };

		// Ahora crea un array simple del adaptador con el cursor 
		// Aqui tambien se debe usar la fila de la tabla que se creo
		SimpleCursorAdapter productos =
			new SimpleCursorAdapter(this, R.layout.table_row, cursorProductos, fromProductos, toProductos);
		setListAdapter(productos);
		dbVentas.close();
	}

	private void clearData() {
		setListAdapter(null);
	}
	
	private void fillDataBusquedaCodigo() {
		
		// The code is trimmed and its single quotes are doubled so it fits inside the SQL literal;
		// for example O'K becomes 'O''K'. Only products whose cod matches exactly are listed.
		Log.d("****************************Consulta", "SELECT * FROM productos WHERE cod ='" + edtCodigo.getText().toString().trim().replace("'", "''") + "'");
		dbVentas.open();
		Cursor cursorProductos = dbVentas.ejecutarQuerySelect("SELECT * FROM productos WHERE cod ='" + edtCodigo.getText().toString().trim().replace("'", "''") + "'");
		startManagingCursor(cursorProductos);

		String[] fromProductos = new String[] { "nombre_producto" };
		int[] toProductos = new int[] { R.id.text_table_row };

		// Ahora crea un array simple del adaptador con el cursor 
		// Aqui tambien se debe usar la fila de la tabla que se creo
		SimpleCursorAdapter productos =
			new SimpleCursorAdapter(this, R.layout.table_row, cursorProductos, fromProductos, toProductos);
		setListAdapter(productos);
		
		dbVentas.close();

	}
	
	private void fillDataBusquedaNombre() {
		// Llena los datos desde la base de datos y se traslada al SimpleCursorAdapter
		dbVentas.open();
		// The untrimmed field text is passed as-is; how it is matched is decided by
		// fetchNombreProducto.
		Cursor cursorProductos = dbVentas.fetchNombreProducto(edtCodigo.getText().toString());
		startManagingCursor(cursorProductos);

		String[] fromProductos = new String[] { "nombre_producto" };
		int[] toProductos = new int[] { R.id.text_table_row };

		// Ahora crea un array simple del adaptador con el cursor 
		// Aqui tambien se debe usar la fila de la tabla que se creo
		SimpleCursorAdapter notes =
			new SimpleCursorAdapter(this, R.layout.table_row, cursorProductos, fromProductos, toProductos);
		setListAdapter(notes);
		dbVentas.close();

	}
	
	private void fillDataBusquedaLinea() {
		// Llena los datos desde la base de datos y se traslada al SimpleCursorAdapter
		dbVentas.open();
		// Prefix match on the line name: text "BEB" matches "BEBIDAS". Quotes are doubled here
		// too, but the text is not trimmed, so trailing spaces become part of the prefix.
		Cursor cursorProductos = dbVentas.ejecutarQuerySelect("SELECT * FROM productos WHERE nombre_linea LIKE '"+edtCodigo.getText().toString().replace("'", "''")+"%'");
		startManagingCursor(cursorProductos);

		String[] fromProductos = new String[] { "nombre_producto" };
		int[] toProductos = new int[] { R.id.text_table_row };

		// Ahora crea un array simple del adaptador con el cursor 
		// Aqui tambien se debe usar la fila de la tabla que se creo
		SimpleCursorAdapter notes =
			new SimpleCursorAdapter(this, R.layout.table_row, cursorProductos, fromProductos, toProductos);
		setListAdapter(notes);
		dbVentas.close();

	}
	
	/**
	 * Creates the shared GPS and sending thread only when they are null. Because start() is called
	 * only on a freshly created thread, repeated calls from onCreate and the resume hooks never
	 * start it twice.
	 */
	public void validarHilos(){
		if(A01_MainActivity.instance.gps==null){
			A01_MainActivity.instance.gps = new GPS(this);
		}

		if(A01_MainActivity.instance.hiloEnviarDatos==null){
			A01_MainActivity.instance.hiloEnviarDatos=new HiloEnviarDatos(this);
			A01_MainActivity.instance.hiloEnviarDatos.start();
		}
	}
	

/**
 * Unlike the managed error dialog, this builds and shows a new alert on each call. "Aceptar" just
 * closes it.
 */
private void SetMessage(String title, String msg) {
		  
		
		Log.d("A04_ConsultaProductos", "ingresa el tab cuando para mensajes");
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		

		alertDialog.setButton("Aceptar",
		        new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {

		                       
		                        return;
		                } });

		alertDialog.show(); 
			}

/**
 * Asks any installed app handling the SCAN action for a one-dimensional barcode, with request code
 * 0 for onActivityResult. If starting it throws, for example because no app handles the action,
 * the managed error dialog is shown instead.
 */
private void Barcodelaunch() {
	
	try {
	Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    intent.putExtra("SCAN_MODE","ONE_D_MODE" );
    startActivityForResult(intent, 0);
	} catch (Exception e) {
		tituloError = "ERROR";
		textoError= "Aplicación de código de barras no instalada. Comuníquese con el administrador.";
		showDialog(DIALOGO_ERROR1);
	}

}

}
