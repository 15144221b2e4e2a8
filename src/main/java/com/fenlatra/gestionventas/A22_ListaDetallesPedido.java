package com.fenlatra.gestionventas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.DescargarProductos;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public  class A22_ListaDetallesPedido extends ListActivity implements
		View.OnClickListener {

	private final String TAG = A22_ListaDetallesPedido.class.getSimpleName(); //Debug
	/**
	 * These are the ids passed to showDialog and switched on in onCreateDialog, so each must be
	 * distinct.
	 */
	private final static int DIALOGO_ERROR1 = 1;
	private final static int DIALOGO_NOVEDADES = 0;
	private final static int DIALOGO_NOVEDADES_CAMBIO = 2;

	protected Context context;

	public InternalStorage internalStorage;
	private NumberFormat numberFormat;														// FORMATEADORES

	// Campos que componen el pedido
	private TextView mPedido;
	private TextView mTotalPedido;
	private TextView mTotalProd;															// Subtotal + IVA = Total
	private TextView mDctoProducto;
	private TextView txvInfoLinea;
	private TextView txvInfoProd;																// Nombre del producto
	private TextView mInfoProd3;																// Precio e IVA
	private TextView txvEmbInv;																	// Embalaje e Inventario
	private EditText edtCantidad;
	private EditText edtCambios;

	// Botones para Interfaz de los productos agregados al pedido
	private Button btnActualizarProducto;														// Actualizar los productos agregados al pedido
	private Button btnEliminarProductoDetalle;													// elimina el producto si no se requiere en el pedido
	private ImageButton btnConfirmarPedido;														// guarda todo el pedido (todos los productos)
	private Button btnAgregarProducto;
	private ImageButton btnAtras;

	//Dialogos
	private AlertDialog dialogErrores;															// ERRORES
	private AlertDialog dialogNovedades;														// Novedad


	// VALORES GLOBALES
	private int cantidadOriginal = 0;
	private double descuento; //Dcto en valor NO en %
	private double factorDcto; //Dcto de la línea seleccionada, como fracción

	/**
	 * "-1" marks values not yet loaded from a selected row.
	 */
	private String idDetallePedido = "-1";
	private String productoCodigo = "-1";
	private String productoNombre = "";
	private String productoPrecio = "-1";
	private String productoIVA = "-1";

	private String productoDetalleCantidad = "-1";
	private String productoDetalleCambios = "-1";
	private String productoDetallePrecio = "-1";
	private String productoDetalleSubtotal = "-1";
	private String productoDetalleIva = "-1";
	private String productoDetalleTotal = "-1";
	private String productoDetalleDcto = "-1";

	private double productoSubtotal = -1;
	private double productoTotal = -1;
	private double productoTotalIVA = -1;

	/**
	 * A value of -1 means no novedad chosen yet, and 0 is used when none apply.
	 */
	private int novedadSeleccionada = -1;

	/**
	 * A value of "-1" means no detail row is selected. Delete and update both check it.
	 */
	private String productoSeleccionado = "-1";
	private String tituloError;
	private String textoError;

	/**
	 * The static reference is set to the current activity in onCreate and again in onRestart.
	 */
	public static  A22_ListaDetallesPedido instancia;

	// NOVEDADES DE PEDIDO (1) Y DE CAMBIO (2)
	private Cursor cNovedades1;
	private Cursor cNovedades2;

	private VentasDbAdapter dbVentas;


	// Metodo principal que contiene toda la maquetacion del xml
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.p22_detalles_list);

		// Pattern "#,###.00" always prints two decimals and no leading zero: 1234.5 shows as
		// "1,234.50" and 0.5 as ".50". The separators follow the device locale.
		numberFormat = new DecimalFormat("#,###.00");											//Formatea los numeros despues del punto
		instancia = this;
		context = this;

		internalStorage = new InternalStorage(context);										//Atajo para los valores, para agilizar al momento de llamar los metodos.
		dbVentas = new VentasDbAdapter( instancia );

		//BOTONES DE LOS PRODUCTOS DENTRO DE LA PLANTILLA
		btnActualizarProducto = (Button) findViewById(R.id.mActualizarProductoDetalle);			//Boton para actualizar cantidad y cambios del producto
		btnActualizarProducto.setOnClickListener(this);

		btnEliminarProductoDetalle = (Button) findViewById(R.id.mEliminarProductoDetalle);        //Boton para eliminar el producto del pedido
		btnEliminarProductoDetalle.setOnClickListener(this);

		btnConfirmarPedido = (ImageButton) findViewById(R.id.p22_btn_confirmar);
		btnConfirmarPedido.setOnClickListener(this);

		btnAgregarProducto = (Button) findViewById(R.id.p22_btn_agregar_producto);
		btnAgregarProducto.setOnClickListener(this);

		btnAtras = (ImageButton) findViewById(R.id.p22_btn_atras);
		btnAtras.setOnClickListener(this);

		// Muestra botones si es que se entra por cambio
		if(internalStorage.getInfoCompartido("gestion_ventas", "id_pedido_cambio").length() > 0 ) {
			btnAgregarProducto.setVisibility(View.VISIBLE);

		}else{
			btnAgregarProducto.setVisibility(View.INVISIBLE);
		}

		//CAMPOS DE TEXTO DE LOS PRODUCTOS DENTRO DE LA PLANTILLA
		txvInfoLinea = (TextView) findViewById(R.id.mInfoProd1Detalle);                            //Info linea de producto
		txvInfoLinea.setText("Cód.Línea:             Linea:");

		txvInfoProd = (TextView) findViewById(R.id.mInfoProd2Detalle);                            // Código y nombre del producto
		txvInfoProd.setText("Cód.Prod:              Prod:");

		mInfoProd3 = (TextView) findViewById(R.id.mInfoProd3Detalle);                            // Precio del producto, IVA
		mInfoProd3.setText("Precio($):             IVA(%):");

		txvEmbInv = (TextView) findViewById(R.id.mInfoProd4Detalle);                            // Embalaje del producto, Inventario
		txvEmbInv.setText("Emb:                   Inv:");

		edtCantidad = (EditText) findViewById(R.id.mCantidadDetalle);                                // Cantidad de producto

		edtCambios = (EditText) findViewById(R.id.mCambiosDetalle);

		mTotalProd = (TextView) findViewById(R.id.mTotalProdDetalle);                            // Total del producto
		mTotalProd.setText("Subtotal:       \tIVA:\t\t\tTotal:\t");

		mDctoProducto = (TextView) findViewById(R.id.mDctoProducto);                            // Dcto producto
		dbVentas.open();
		// The global "dcto_producto" equal to "1" enables both the discount label here and
		// discounted pricing in actualizarProducto.
		if(dbVentas.getValGlobal("dcto_producto").equals("1")){
			mDctoProducto.setVisibility(View.VISIBLE);                                                //Si true muestra descuento de producto
			mDctoProducto.setText("Descuento aplicado");
		}else{
			mDctoProducto.setVisibility(View.GONE);
		}
		dbVentas.close();

		// CAMPOS TOTALES
		mPedido = (TextView) findViewById(R.id.mPedidoDetalle);                                    // No. identificación del cliente y sucursal seleccionado
		mPedido.setText( "NIT:" + internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")
				+ " Suc:" + internalStorage.getInfoCompartido("gestion_ventas", "sucursal_cliente") );

		mTotalPedido = (TextView) findViewById(R.id.mTotalPedidoDetalle);                        // Campo con el valor del subtotal, iva, total del pedido
		// The order totals are kept as text in shared storage. Each must parse as a double or
		// onCreate throws.
		mTotalPedido.setText("Subtotal:" + numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "subtotal"))) +
				"\tIVA:" + numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "iva"))) +
				"\tTotal:" + numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "total"))));

		// The helper threads are checked before the list loads. The same check runs in onResume
		// and onRestart.
		validarHilos();

		fillData();

		dbVentas.open();
		// Novedad type "1" is for orders and type "2" is for changes.
		cNovedades1 = dbVentas.nombresNovedades("1");												// NOVEDADES DE PEDIDO
		cNovedades2 = dbVentas.nombresNovedades("2");												// NOVEDADES DE CAMBIO
		dbVentas.close();
	}	// Final onCreate.
// --------------------------------------------------------------------------------------------------//
// ------------------------------------------ Click al edittext del producto mostrado en el pedido ---//
	protected void onListItemClick(ListView l, View v,
								   int position, long id) {
		super.onListItemClick(l, v, position, id);

		// LIMPIA LOS CAMPOS
		edtCantidad.setText("");
		edtCambios.setText("");

		dbVentas.open();																						// ABRE LA BASE DE DATOS PARA TRAER EL ID DE PEDIDODETALLE SELECIONADO
		// id is the row id the adapter gives for the clicked item, which is the _id of the pedido
		// detail row.
		Cursor cDetalles = dbVentas.fetchAllPedidoDetalleEsp(id);										// trae toda la informacion del pedido  ESPECIFICO (ID).
		dbVentas.close();																						// CIERRA LA BASE DE DATOS

		productoDetalleCambios = cDetalles.getString(cDetalles
				.getColumnIndexOrThrow("cambios"));														// SE OBTIENE LOS CAMBIOS DEL PRODUCTO DE LA TABLA

		productoDetalleCantidad = cDetalles.getString(cDetalles							// SE OBTIENE LA CANTIDAD DEL PRODUCTO DE LA TABLA
				.getColumnIndexOrThrow("cantidad"));

		productoDetallePrecio = cDetalles.getString(cDetalles								// SE OBTIENE EL PRECIO DEL PRODUCTO DE LA TABLA
				.getColumnIndexOrThrow("precio"));

		productoDetalleIva = cDetalles.getString(cDetalles									// SE OBTIENE EL IVA DEL PRODUCTO DE LA TABLA
				.getColumnIndexOrThrow("iva"));

		//Nuevos valores dcto
		try{
			// The discount column is read as an int. Any failure, such as a missing column, falls
			// back to "0", which means no discount.
			productoDetalleDcto =  Integer.toString( cDetalles.getInt(cDetalles.getColumnIndexOrThrow("dcto_producto")) );
		}catch (Exception e) {
			Log.d(TAG, "DEb: " + "ERROR: " + e.toString() );

			productoDetalleDcto = "0";
		}


		Log.i(TAG, "productoDetalleCantidad " + productoDetalleCantidad);
		Log.i(TAG, "productoDetallePrecio " + productoDetallePrecio);

		// These are provisional values. Here productoDetalleIva still holds the stored iva column.
		// All three values are recomputed below once it is converted to an amount.
		productoDetalleSubtotal = String.valueOf(Double.parseDouble(productoDetallePrecio) * 		// Calcular el subtotal del producto
				Double.parseDouble(productoDetalleCantidad));									// Multiplica la cantidad por el precio del producto y lo guarda en subtotal.

		productoDetalleTotal = String.valueOf(Double.parseDouble(productoDetalleSubtotal)	// Calcula el total del producto
				+ Double.parseDouble(productoDetalleIva));						// Aqui se suma el subtotal + el iva para obtener el total.

		String codproducto = cDetalles.getString(cDetalles.getColumnIndexOrThrow("producto"));						// Tomar código del producto seleccionado
		cDetalles.close();
		productoSeleccionado = codproducto;															// Marcar producto seleccionado
		Log.d(TAG, "Código de producto " +  codproducto);

		dbVentas.open();																					// ABRE LA BASE DE DATOS PARA TRAER LA INFORMACION DEL PRODUCTO.
		// The product is looked up by the code taken from the detail row, to fill the info labels
		// and the current price and IVA.
		Cursor cProducto = dbVentas.ejecutarQuerySelect( "SELECT * FROM productos WHERE cod = '" + codproducto + "'" );// TRAE LA INFORMACION DE LA TABLA PRODUCTOS POR EL CODIGO SELECCIONADO.
		dbVentas.close();																					// CIERRA LA BASE DE DATOS

		// SE OBTIENE LOS DATOS Y SE ESTABLECEN EN SU RESPECTIVO CAMPO
		idDetallePedido = Long.toString(id);
		productoCodigo  = cProducto.getString(cProducto.getColumnIndexOrThrow("cod"));				// CODIGO DEL PRODUCTO SELECIONADO
		productoNombre  = cProducto.getString(cProducto.getColumnIndexOrThrow("nombre_producto"));	// NOMBRE DEL PRODUCTO SELECIONADO
		productoIVA     = cProducto.getString(cProducto.getColumnIndexOrThrow("iva"));				// IVA DEL PRODUCTO SELECIONADO
		productoPrecio  = cProducto.getString(cProducto.getColumnIndexOrThrow("precio"));			// PRECIO DEL PRODUCTO SELECIONADO

		Log.d(TAG, "IVA del producto " + productoIVA);

		txvInfoLinea.setText("Cód.Linea:" + cProducto.getString(cProducto.getColumnIndexOrThrow("codigo_linea")) + "\tLínea:" + cProducto.getString(cProducto.getColumnIndexOrThrow("nombre_linea")));   //INFORMACION DE LA LINEA
		txvInfoProd.setText("Cód.Prod: " + productoCodigo + " Prod:" + productoNombre);													  //INFORMACION PROD COD. NOMBRE
		mInfoProd3.setText("Precio($): " + productoPrecio + " IVA(%): " + productoIVA);													  //INFORMACION DEL PRECIO, IVA.
		txvEmbInv.setText("Embalaje: " + cProducto.getString(cProducto.getColumnIndexOrThrow("embalaje")) + "\tInventario: " + cProducto.getString(cProducto.getColumnIndexOrThrow("inventario")));	//INFORMACION DEL EMBALAJE, INVENTARIO
		cProducto.close();

		Log.i(TAG, "Id del pedido " + internalStorage.getInfoCompartido("gestion_ventas", "id_pedido") );
		//SE OBTIENE EL TOTAL DEl PRODUCTO SELECCIONADO
		productoDetalleSubtotal = String.valueOf(Double.parseDouble(productoDetallePrecio) *					// Calcular el subtotal del producto
			Double.parseDouble(productoDetalleCantidad));									// Multiplica la cantidad por el precio del producto y lo guarda en subtotal.

		// This turns the IVA percentage into a money amount. For example, precio 1000, cantidad 3
		// and iva 19 give subtotal 3000, IVA 570 and total 3570. From here on productoDetalleIva
		// is an amount, and the delete and update paths subtract it from the order totals.
		productoDetalleIva = String.valueOf((Double.parseDouble(productoDetallePrecio) *					// Calcula el valor del iva a partir del porcentaje
			Double.parseDouble(productoDetalleCantidad)) * (Double.parseDouble(productoDetalleIva) / 100));

		productoDetalleTotal = String.valueOf(Double.parseDouble(productoDetalleSubtotal)				// Calcula el total del producto
			+ Double.parseDouble(productoDetalleIva));													// Aqui se suma el subtotal + el iva para obtener el total.

		mTotalProd.setText("Subtotal: " + numberFormat.format(Double.parseDouble(productoDetalleSubtotal)) +
				" IVA: " + numberFormat.format(Double.parseDouble(productoDetalleIva)) +
				" Total: " + numberFormat.format(Double.parseDouble(productoDetalleTotal)));

		//Cálculo del descuento
		double dctoValor = 0;
		double dctoPorcentaje = 0;
		try {
			Log.v(TAG, "DEb2: productoDetalleDcto:" + productoDetalleDcto); //Debug
			Log.v(TAG, "DEb2: productoDetalleCantidad:" + productoDetalleCantidad); //Debug

			dctoValor 		= Double.parseDouble( productoDetalleDcto ) * Double.parseDouble( productoDetalleCantidad );
			// The stored dcto_producto is a per-unit discount amount, and the subtotal is already
			// net of it, so the gross amount is subtotal + dctoValor. For example, a discount of 5
			// per unit on 4 units gives dctoValor 20; with a subtotal of 180 the result is
			// 100*20/200 = 10 %.
			dctoPorcentaje 	= (100 * dctoValor)/(Double.parseDouble( productoDetalleSubtotal ) + dctoValor);

			// When quantity and price are both zero the division is 0/0. That yields NaN, which is
			// shown as 0 %.
			if(Double.isNaN(dctoPorcentaje))
				dctoPorcentaje = 0;

			Log.v(TAG, "DEb2: dctoValor:" + dctoValor); //Debug
			Log.v(TAG, "DEb2: dctoPorcentaje:" + dctoPorcentaje); //Debug
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			Log.e(TAG, "ERROR: " + e1.toString() );
		}
		factorDcto = dctoPorcentaje / 100;
		mDctoProducto.setText("Descuento aplicado: "+ numberFormat.format(dctoValor) +
				" (" + numberFormat.format(dctoPorcentaje) + " %)");


		edtCantidad.setText(productoDetalleCantidad);												// Mostrar los datos de la cantidad en el cuadro de texto de cantidad
		edtCambios.setText(productoDetalleCambios);													// Mostrar los cambios en el cuadro de texto de cambios

		try {
			// The quantity as loaded is kept so actualizarProducto can move only the difference
			// into inventory. Text that does not parse counts as 0.
			cantidadOriginal = Integer.parseInt(productoDetalleCantidad);
		} catch (NumberFormatException e) {
			cantidadOriginal = 0;
		}

	}

	// --------------------------------------------------------------------------------------------------//
	// -------------------------------------------------------Mostrar Alertdialog de Error de seleccion--//

	// Al presionar la barra de novedades arroja opciones disponibles
	// Depende el id arroja respuesta diferente
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOGO_NOVEDADES:
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("Novedades de pedido");
				Log.i(TAG, "Numero de novedades encontradas " + cNovedades1.getCount() );
				// The first row is preselected to match checked index 0 in setSingleChoiceItems.
				// Pressing OK without touching the list then uses the first row's id and pendiente
				// flag.
				if (cNovedades1.getCount() > 0) {													// DIFERENTE DE CERO LA CANTIDAD DE NOVEDADES
					cNovedades1.moveToPosition(0);													// ME UBICO EN LA PRIMERA POSICION
					novedadSeleccionada = cNovedades1.getInt(cNovedades1
							.getColumnIndexOrThrow("_id"));											// TOMO EL ID DE LA NOVEDAD
					internalStorage.setInfoCompartido("gestion_ventas", "novedad_pendiente",
							cNovedades1.getString(cNovedades1.getColumnIndexOrThrow("pendiente")));
				} else {

					// When no order novedades exist, novedad 0 is recorded.
					novedadSeleccionada = 0;
				}

				alertDialog.setSingleChoiceItems(cNovedades1, 0,
						"nombre_novedad", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								cNovedades1.moveToPosition(whichButton);								// ME UBICO EN LA POSICION SELECCIONADA
								// Column 0 of the novedades cursor is read as the novedad id.
								novedadSeleccionada = cNovedades1.getInt(0);
								internalStorage.setInfoCompartido("gestion_ventas", "novedad_pendiente",
										cNovedades1.getString(cNovedades1.getColumnIndexOrThrow("pendiente")));
								Log.d("Novedad Seleccionada", "" + novedadSeleccionada);
							}

						});

				alertDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// Removing the dialog as well as dismissing it makes the next
								// showDialog rebuild it through onCreateDialog. The preselection
								// then runs again, and for DIALOGO_ERROR1 the current tituloError
								// and textoError are shown instead of the first ones cached.
								dismissDialog(DIALOGO_NOVEDADES);
								removeDialog(DIALOGO_NOVEDADES);
								// A value of -1 means no novedad was set yet. The first row is
								// taken in that case.
								if (novedadSeleccionada == -1) {
									cNovedades1.moveToPosition(0);
									novedadSeleccionada = cNovedades1.getInt(0);
									internalStorage.setInfoCompartido("gestion_ventas", "novedad_pendiente",
											cNovedades1.getString(cNovedades1.getColumnIndexOrThrow("pendiente")));
									Log.d("Novedad Seleccionada -1", "" + novedadSeleccionada);
								} else {
									Log.d("Novedad SeleccionadaP", "" + novedadSeleccionada);

								}
								// The chosen novedad is kept in shared storage and written to the
								// pedidos row of the current id_pedido before crearPedido opens
								// the summary.
								internalStorage.setInfoCompartido("gestion_ventas", "novedad_pedido", String
										.valueOf(novedadSeleccionada));

								Cursor cursor = null;
								String sql;
								try {
									dbVentas.open();
									sql = "UPDATE pedidos SET novedad =" + novedadSeleccionada + " WHERE _id="
											+ internalStorage.getInfoCompartido("gestion_ventas", "id_pedido");
									cursor = dbVentas.ejecutarQuerySelect( sql );

									dbVentas.close();
								} finally {
									cursor.close();
								}
								crearPedido();
							}
						});
				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// A PAGE_UP key-down acts like OK. Returning false still lets the dialog
						// handle the key by default.
						if (keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN){

							dismissDialog(DIALOGO_NOVEDADES);
							removeDialog(DIALOGO_NOVEDADES);
							if (novedadSeleccionada == -1) {
								cNovedades1.moveToPosition(0);
								novedadSeleccionada = cNovedades1.getInt(0);
								Log.d("Novedad Seleccionada -1", "" + novedadSeleccionada);
							} else {
								Log.d("Novedad SeleccionadaP", "" + novedadSeleccionada);

							}
							internalStorage.setInfoCompartido("gestion_ventas", "novedad_pedido", String
									.valueOf(novedadSeleccionada));

							Cursor cursor = null;
							String sql;
							try {
								dbVentas.open();
								sql = "UPDATE pedidos SET novedad =" + novedadSeleccionada + " WHERE _id="
										+ internalStorage.getInfoCompartido("gestion_ventas", "id_pedido");
								cursor = dbVentas.ejecutarQuerySelect( sql );
								dbVentas.close();
							} finally {
								cursor.close();
							}
							crearPedido();
						}
						return false; //returning false to let the default implementation handle unknown keys
					}});

				dialogNovedades = alertDialog.create();
				dialog = dialogNovedades;
				break;
			case DIALOGO_ERROR1:
				alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(tituloError);
				alertDialog.setMessage(textoError);

				alertDialog.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dismissDialog(DIALOGO_ERROR1);
								removeDialog(DIALOGO_ERROR1);
							}
						});
				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// A PAGE_UP key-down closes the error dialog the same way OK does.
						if (keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN){
							dismissDialog(DIALOGO_ERROR1);
							removeDialog(DIALOGO_ERROR1);
						}
						return false; //returning false to let the default implementation handle unknown keys
					}});

				dialogErrores = alertDialog.create();
				dialog = dialogErrores;
				break;
			case DIALOGO_NOVEDADES_CAMBIO:
				alertDialog = new AlertDialog.Builder( this );
				alertDialog.setTitle( "Novedad de Cambio" );
				// This preselects the first change novedad, matching checked index 0 below.
				if ( cNovedades2.getCount() > 0 ) {													// DIFERENTE DE CERO LA CANTIDAD DE NOVEDADES
					cNovedades2.moveToPosition( 0 );													// ME UBICO EN LA PRIMERA POSICION
					novedadSeleccionada = cNovedades2.getInt( cNovedades2
							.getColumnIndexOrThrow("_id") );											// TOMO EL ID DE LA NOVEDAD
				}

				alertDialog.setSingleChoiceItems( cNovedades2, 0	,
						"nombre_novedad", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
												int whichButton) {
								cNovedades2.moveToPosition(whichButton);								// ME UBICO EN LA POSICION SELECCIONADA
								novedadSeleccionada = cNovedades2.getInt(0);
							}

						});

				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dismissDialog(DIALOGO_NOVEDADES_CAMBIO);
						removeDialog(DIALOGO_NOVEDADES_CAMBIO);
						if (novedadSeleccionada == -1) {
							cNovedades2.moveToPosition(0);
							novedadSeleccionada = cNovedades2.getInt(0);
							Log.d("Novedad Seleccionada -1", "" + novedadSeleccionada);
						} else {
							Log.d("Novedad SeleccionadaP", "" + novedadSeleccionada);
						}
						// The chosen change novedad is saved with the detail through
						// updateDetalleProducto in actualizarProducto.
						actualizarProducto();
					}

				});

				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// A PAGE_UP key-down behaves like OK, including the product update.
						if (keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN){
							dismissDialog(DIALOGO_NOVEDADES_CAMBIO);
							removeDialog(DIALOGO_NOVEDADES_CAMBIO);
							if (novedadSeleccionada == -1) {
								cNovedades2.moveToPosition(0);
								novedadSeleccionada = cNovedades2.getInt(0);
								Log.d("Novedad Seleccionada -1", "" + novedadSeleccionada);
							} else {
								Log.d("Novedad SeleccionadaP", "" + novedadSeleccionada);
							}
							actualizarProducto();
						}
						return false;
					}	});

				dialogNovedades = alertDialog.create();
				dialog = dialogNovedades;
				break;
		}
		return dialog;
	}

	// ---------------------------------------------------------------------------------------------//
	// ---------------------------------------------------------------------------------------------//

	@Override
	// onResume se llama despues de onCreate segun ciclo de activities
	// Tener en cuenta que el ciclo de una activity en el stack es diferente
	// Segun el orden de colocado en el stack
	protected void onResume() {
		Log.d("onResume","3");
		validarHilos();										// Verifica los hilos GPS, Envio datos

		// The list is reloaded on every resume, so lines added or changed elsewhere show up.
		fillData();															// LLAMO EL METODO PARA CARGAR LOS PRODUCTOS AGREGADOS AL PEDIDO DESPUES DE SALIR DE LA pantalla PRODUCTOS

		super.onResume();
	}

	// ---------------------------------------------------------------------------------------------//
	// -------------------------------------------------------Obtiene informacion de la otra activity--//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {					// Metodo que obtiene información de otra activity
		super.onActivityResult(requestCode, resultCode, data);

		// The list is reloaded after returning from another activity, so added products appear.
		fillData();															// LLAMO EL METODO PARA CARGAR LOS PRODUCTOS AGREGADOS AL PEDIDO DESPUES DE SALIR DE LA pantalla PRODUCTOS
	}

	// ---------------------------------------------------------------------------------------------//
	// -----------------------------------------Arranca el Listener para capturar el click por boton--//

	public void onClick(View view) {
		if (view.equals(btnActualizarProducto)) {

			Log.d("Cambios",edtCambios.getText().toString());
			Log.d("Cantidad",edtCantidad.getText().toString());
			if(edtCambios.getText().toString().equals(""))
				edtCambios.setText("0");
			if (edtCantidad.getText().toString().equals(""))
				edtCantidad.setText("0");
			if (edtCambios.getText().toString().equals(null))
				edtCambios.setText("0");
			if (edtCantidad.getText().toString().equals(null))
				edtCantidad.setText("0");

			// CORRECIÓN CANTIDAD EN 0 --------------------------------------
			if (Integer.parseInt( edtCantidad.getText().toString() ) == 0) {									// SI LA CANTIDAD ES CERO...
				tituloError = "ERROR";
				textoError = "La cantidad del producto es inválida" ;
				showDialog(DIALOGO_ERROR1);
			}else{
				// VERIFICO QUE EL NUMERO INGRESADO EN EL edtCambios SEA MAYOR A 0
				if (Integer.parseInt( edtCambios.getText().toString() ) > 0) {										// OBTIENE EL VALOR ACTUAL EN CAMBIOS
					Log.d(TAG, "DEb: " + "cNovedades2.getCount(): " + cNovedades2.getCount() );

					if (cNovedades2.getCount() > 0) {												// CANTIDAD DE NOVEDADES DISINTO DE CERO PERMITE SELECCIONAR CUAL NOVEDAD PERTENECE.
						showDialog(DIALOGO_NOVEDADES_CAMBIO);										// NOVEDAD POR CAMBIOS
					}else{
						novedadSeleccionada = 0;
						Log.i(TAG, "DEb: " + "Función actualizarProducto ");

						actualizarProducto();
					}
				}else{
					// Without cambios no change novedad applies, so the detail is saved with
					// novedad 0.
					novedadSeleccionada = 0;
					Log.i(TAG, "DEb: " + "Función actualizarProducto ");

					actualizarProducto();
				}
			}
		}else if(view.equals(btnConfirmarPedido)){
			// An order novedad must be chosen before the summary when any exist. Otherwise novedad
			// 0 is used.
			if (cNovedades1.getCount() > 0) {														// VERIFICO SI LA CANTIDAD DE NOVEDADES ES DIFERENTE DE CERO
				showDialog(DIALOGO_NOVEDADES);														// SE LLAMA AL DIALOGO CON LA LISTA DE NOVEDADES1
			} else {
				novedadSeleccionada = 0;
				crearPedido();																		// SE PROCEDE A HACER EL PEDIDO
			}
		}else if (view.equals(btnEliminarProductoDetalle)) {												//LOGICA PARA EL BORRADO
			if (!productoSeleccionado.equals("-1")) {
				if (!productoPrecio.equals("-1")) {
					// PRECIOS PRODUCTOS PARA DESCONTAR EN EL TOTAL DEL PEDIDO----------------
					productoSubtotal = Double.parseDouble(productoDetalleSubtotal);
					productoTotalIVA = Double.parseDouble(productoDetalleIva);
					productoTotal = Double.parseDouble(productoDetalleTotal);
					Log.v(TAG, "DEb: S-I-T: " + productoSubtotal + " | " + productoTotalIVA + " | " + productoTotal);

					internalStorage.setInfoCompartido("gestion_ventas", "subtotal", String.valueOf(Double
							.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "subtotal")) - productoSubtotal));

					internalStorage.setInfoCompartido("gestion_ventas", "iva", String.valueOf(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "iva")) - productoTotalIVA));

					// DESCUENTO DEL TOTAL
					internalStorage.setInfoCompartido("gestion_ventas", "total", String.valueOf(Double
							.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "total"))
							- productoTotal));
				}

				int cantidad = 0;
				try {
					cantidad = Integer.parseInt( productoDetalleCantidad );
				} catch (NumberFormatException e) {
				}

				dbVentas.open();																	// DEVUELVO LA CANTIDAD AL INVENTARIO.
				// The quantity returned is the line's stored quantity, whatever the box shows. It
				// is passed negated, the opposite sign of an increase in actualizarProducto.
				dbVentas.updateInventario(productoCodigo, -cantidad);
				dbVentas.deletePedidoDetalle(Long.parseLong(idDetallePedido));											// ELIMINO EL PRODUCTO DE LA TABLA PEDIDODETALLE.
				dbVentas.close();																	//Cerrar base de datos

				// The selection is cleared so a second delete press shows the selection error
				// instead of deleting again.
				productoSeleccionado = "-1";															// DESMARCO EL PRODUCTO SELECCIONADO

				fillData();																			// RECARGO LOS ITEMS RESULTANTES AL HACER EL ACTION
				cleanDetailProduct();																// LIMPIO SELECCION DE PRODUCTO ESELCCIONADO
				// After a delete the stored totals are shown as they are, without numberFormat.
				mTotalPedido
						.setText("Subtotal:"
								+ internalStorage.getInfoCompartido("gestion_ventas", "subtotal")
								+ "\tIVA:"
								+ internalStorage.getInfoCompartido("gestion_ventas", "iva") + "\tTotal:"
								+ internalStorage.getInfoCompartido("gestion_ventas", "total"));
			} else {
				tituloError = "ERROR DE SELECCIÓN";
				textoError = "Debe seleccionar un producto." ;
				showDialog(DIALOGO_ERROR1);
			}
		}else if (view.equals( btnAgregarProducto )) {
			// VOLVER A "ATRAS" DESDE OTRA ACTIVITY LLAMA AL ONRESTART QUE REANUDA LA ACTIVYTY PRINCIPAL (DETALLES).
			internalStorage.setInfoCompartido("gestion_ventas", "estado_pedido", "0");

			Intent i = new Intent( instancia, A21_ListaProductos.class );
			startActivity(i);
		}else if( view.equals(btnAtras) ){
			finish();
		}
	}
	//---------------------------------------------------------------------------------------------//
	//----------------------------------------------------- Actualizar los productos agregados al pedido--//
	private void actualizarProducto() {																//Proceso para actualizar producto
		Log.d(TAG, "DEb: " + "actualizarProducto(): "+ productoSeleccionado );

		// ERROR DE SELECCIÓN SI NO HAY ALGÚN PRODUCTO SELECCIONADO
		if (!productoSeleccionado.equals("-1")) {
			// A productoPrecio of "-1" means no product data was loaded. In that case the order
			// totals are left untouched and only the detail row and inventory are updated.
			if (!productoPrecio.equals("-1")) {
				Log.d(TAG, "ProductoDetalleCantidad: " + productoDetalleCantidad);
				// The old line amounts computed at selection time are taken out of the order
				// totals first. The new amounts are added back below, so the order totals stay
				// equal to the sum of their lines.
				productoSubtotal = Double.parseDouble(productoDetalleSubtotal);					//PASANDO EL SUBTOTAL DEL PRODUCTO PARA OBTENER EL VALOR Y RESTAR
				productoTotalIVA = Double.parseDouble(productoDetalleIva);
				productoTotal = Double.parseDouble(productoDetalleTotal);
				Log.d(TAG, "DEb: " + "TOTAL1 Antes: "+ internalStorage.getInfoCompartido("gestion_ventas", "total") + " | " + productoTotal );
				internalStorage.setInfoCompartido("gestion_ventas", "subtotal", String.valueOf(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "subtotal")) - productoSubtotal));

				// Resta el iva del producto a editar

                Log.i(TAG, "IVA A ESTABLECER ");
				internalStorage.setInfoCompartido("gestion_ventas", "iva", String.valueOf(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "iva")) - productoTotalIVA));
				Log.i(TAG, "IVA CALCULADO " + productoTotalIVA);
				// VOLVIENDO AL TOTAL INICAL - LUEGO SE RECALCULA
				internalStorage.setInfoCompartido("gestion_ventas", "total", String.valueOf(Double.parseDouble
						(internalStorage.getInfoCompartido("gestion_ventas", "total")) - productoTotal));



				try {
					// An empty quantity box counts as 0 in the price calculation.
					productoDetalleCantidad = edtCantidad.getText().toString();
					productoDetalleCantidad = (productoDetalleCantidad != null && !productoDetalleCantidad.equals(""))? productoDetalleCantidad : "0";
				} catch (Exception e) {
					productoDetalleCantidad = "0";
					e.printStackTrace();
				}
				// Nuevo cálculo precios con dcto

				dbVentas.open();
				if(dbVentas.getValGlobal("dcto_producto").equals("1")){
					Log.i(TAG, "Calculando con descuento");

					productoSubtotal = Double.parseDouble( productoDetalleCantidad ) * Double.parseDouble( productoPrecio );

					// factorDcto is the selected line's own discount as a fraction of its subtotal.
					// For example, 10 units at 1000 with factor 0.05 give subtotal 10000, descuento
					// 500 and net 9500. IVA at 19 % on the net is 1805, for a total of 11305.
					descuento = productoSubtotal * factorDcto;

					productoSubtotal -= descuento;

					productoTotalIVA = (productoSubtotal * Double.parseDouble(productoIVA)) / 100;

					productoTotal = productoSubtotal + productoTotalIVA;

				}else {
					productoSubtotal = Double.parseDouble( productoDetalleCantidad ) * Double.parseDouble( productoPrecio );

					productoTotalIVA = (productoSubtotal * Double.parseDouble(productoIVA)) / 100;

					productoTotal = productoSubtotal + productoTotalIVA;

				}
				dbVentas.close();

				Log.d(TAG, "DEb: " + "TOTAL2 Antes: "+ internalStorage.getInfoCompartido("gestion_ventas", "total") + " | " + productoTotal );
				// ACTUALIZAR EL SUBTOTAL DEL PEDIDO (SUMANDO EL SUBTOTAL DEL PRODUCTO CON LA CANTIDAD SELECCIONADA.)
				internalStorage.setInfoCompartido("gestion_ventas", "subtotal", String.valueOf(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "subtotal")) + productoSubtotal));

				internalStorage.setInfoCompartido("gestion_ventas", "iva", String.valueOf(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "iva")) + productoTotalIVA));

				// SUMA AL TOTAL
				internalStorage.setInfoCompartido("gestion_ventas", "total", String.valueOf(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "total")) + productoTotal));
				Log.d(TAG, "DEb: " + "TOTAL2 DESPUES: "+ internalStorage.getInfoCompartido("gestion_ventas", "total") + " | " + productoTotal );
			}

			// Clearing the selection means a second update or delete without picking a row again
			// shows the selection error.
			productoSeleccionado = "-1";															// DESMARCO EL PRODUCTO SELECCIONADO

			int cantidad = 0;
			try {
				cantidad = Integer.parseInt( edtCantidad.getText().toString() );
			} catch (NumberFormatException e) { }

			// Only the change in quantity goes to inventory. For example, original 5 and new 8
			// gives updateInventario(code, 3); new 2 gives -3.
			cantidad -= cantidadOriginal;

			dbVentas.open();
			// Actualiza el inventario con la diferencia de cantidad

			dbVentas.updateInventario(productoCodigo, cantidad);

			if(dbVentas.getValGlobal("dcto_producto").equals("1")){
				// This value is the per-unit discount, not the discounted price. The next line
				// turns productoPrecio into the net unit price stored in the detail, for example
				// 1000 - 50 = 950. The field is reloaded from the productos table on the next
				// selection.
				Double dctoUnitario = Double.parseDouble( productoPrecio) * factorDcto;

				productoPrecio = String.valueOf( Double.parseDouble(productoPrecio) - dctoUnitario );

				dbVentas.updateDetalleProducto(Long.parseLong(idDetallePedido),
						Long.parseLong(internalStorage.getInfoCompartido(
								"gestion_ventas", "id_pedido")),
						productoCodigo,
						productoPrecio,
						productoIVA,
						Integer.toString(Integer.parseInt( edtCantidad.getText().toString() )),
						Integer.toString(Integer.parseInt(edtCambios.getText().toString())),
						Integer.toString(novedadSeleccionada));
			}else{
				dbVentas.updateDetalleProducto(Long.parseLong(idDetallePedido),
						Long.parseLong(internalStorage.getInfoCompartido(
								"gestion_ventas", "id_pedido")),
						productoCodigo,
						productoPrecio,
						productoIVA,
						Integer.toString(Integer.parseInt( edtCantidad.getText().toString() )),
						Integer.toString(Integer.parseInt(edtCambios.getText().toString())),
						Integer.toString(novedadSeleccionada));
			}
			dbVentas.close();
			Toast.makeText(this, "Producto modificado", Toast.LENGTH_SHORT).show();
		} else {
			tituloError = "ERROR DE SELECCIÓN";
			textoError = "Debe seleccionar un producto.";
			showDialog(DIALOGO_ERROR1);
		}
		// The labels are cleared and the totals redisplayed on both branches, including after a
		// selection error.
		cleanDetailProduct();																		// LIMPIO SELECCION DE PRODUCTO ESELCCIONADO
		mTotalPedido.setText("Subtotal:"
				+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "subtotal")))
				+ "\tIVA:"
				+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "iva"))) + "\tTotal:"
				+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "total"))));
	}

	// ---------------------------------------------------------------------------------------------//
	// ----------------------------------------------------------- Limpiar referencia del edittext--//
	private void cleanDetailProduct() {																// LIMPIAR EL DETALLE DEL PRODUCTO
		edtCantidad.setText("");
		edtCambios.setText("");

		txvInfoLinea.setText("Cód.Línea:             Linea:");
		txvInfoProd.setText("Cód.Prod:              Prod:");
		mInfoProd3.setText("Precio($):             IVA(%):");
		txvEmbInv.setText("Emb:                   Inv:");
		mTotalProd.setText("Subtotal:       \tIVA:\t\t\tTotal:\t");
		mDctoProducto.setText("Descuento aplicado: ");
	}

	// ---------------------------------------------------------------------------------------------//
	// ------------------------------------------------------ Envia informacion de la tabla pedidos -//
	private void crearPedido() {
		dbVentas.open();																						// SE ABRE LA BASE DE DATOS
		Cursor cDetalles = dbVentas.fetchAllPedidoDetalle(Long.parseLong(internalStorage							// OBTIENE LOS VALORES DE ESE PEDIDO EN LA TABLA PEDIDODETALLE
				.getInfoCompartido("gestion_ventas", "id_pedido")));
		dbVentas.close();

		Log.d("getCount()", cDetalles.getCount() + "");

		String productos = "";

		// Each detail becomes "idpedido;producto;cantidad;cambios;precio;iva;novedad:". Fields are
		// separated by ';' and every record ends with ':'. For example, two lines give
		// "12;P01;3;0;1000;19;4:12;P02;1;0;500;19;4:". With no details the summary is not opened
		// and an error is shown instead.
		if (cDetalles.moveToFirst()) {
			do {
				productos += cDetalles.getString(cDetalles.getColumnIndexOrThrow("idpedido")) + ";" +
						cDetalles.getString(cDetalles.getColumnIndexOrThrow("producto")) + ";" +				// codigo
						cDetalles.getString(cDetalles.getColumnIndexOrThrow("cantidad")) + ";" +			// cantidad
						cDetalles.getString(cDetalles.getColumnIndexOrThrow("cambios")) + ";" +		// cambios
						cDetalles.getString(cDetalles.getColumnIndexOrThrow("precio")) + ";" +				// precio
						cDetalles.getString(cDetalles.getColumnIndexOrThrow("iva")) + ";" +				// iva
						cDetalles.getString(cDetalles.getColumnIndexOrThrow("novedad"))+ ":";				// novedad
			} while (cDetalles.moveToNext());

			Log.d("productos", productos);
			internalStorage.setInfoCompartido("gestion_ventas",											// SE ALMACENA LOS DATOS EN LA VARIABLE GLOBAL productos DE LA CLASE InternalStorage
					"productos", productos);
			// The packed string is stored under "productos" before A23_TotalPedido starts.
			Intent i = new Intent(this, A22_1_Observaciones.class);										// SALTA A LA VENTANA DE OBSERVACIONES
			startActivity(i);
		} else {
			tituloError = "ERROR EN PEDIDO";
			textoError = "Cliente sin productos registrados en pedido.";
			showDialog(DIALOGO_ERROR1);
		}
		cDetalles.close();
	}

	// ---------------------------------------------------------------------------------------------//
	// ----------------------------------------------------------- Cargar los archivos guardados en--//
	//  ----------------------------------------------------------- la base de datos de la app ------//
	private void fillData() {																			// Se llama con fetchAllPedidoDetalle(idPedido)
		dbVentas.open();

		Log.d("IDPEDIDO", "" + internalStorage.getInfoCompartido("gestion_ventas","id_pedido"));
		// id_pedido must be stored as a number, because Long.parseLong throws on any other text.
		Cursor cursorDetalles = dbVentas.fetchAllPedidoDetalle(Long.parseLong(internalStorage											// DETALLES DEL PEDIDO ACTUAL
				.getInfoCompartido("gestion_ventas", "id_pedido")));
		Log.d("longitud cursor", cursorDetalles.getCount() + "");
		// SimpleCursorAdapter needs an "_id" column in the cursor. That _id is the id
		// onListItemClick receives and uses to fetch the detail.
		String[] fromDetalles = new String[] { "nomproducto" };
		int[] toDetalles = new int[] {R.id.text_table_row	};

		// Now create a simple cursor adapter and set it to display
		// Esta creando un objeto llamado notes SimpleCursorAdapter
		// Crea un cursor y lo ejecuta a los objetos listados a un objeto R.layout en este caso
		// table_row
		SimpleCursorAdapter notes = new SimpleCursorAdapter( this,
				R.layout.table_row, cursorDetalles, fromDetalles, toDetalles );

		SimpleCursorAdapter anterior = (SimpleCursorAdapter) getListAdapter();
		setListAdapter(notes); // asigna el adaptador a la lista
		if (anterior != null) anterior.getCursor().close();
		dbVentas.close();
	}

	// ---------------------------------------------------------------------------------------------//
	// ---------------------------------------------Valida el GPS, Hilo que sirve para enviar datos -//

	public void validarHilos() {

		//Verifica lectura GPS
		if (A01_MainActivity.instance.gps == null) {

			//Crear GPS
			A01_MainActivity.instance.gps = new GPS(this);

		}

		//Verifica envio de datos
		if (A01_MainActivity.instance.hiloEnviarDatos == null) {

			//Crea el envio de datos
			A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(this);
			A01_MainActivity.instance.hiloEnviarDatos.start();

		}

	}

	// ---------------------------------------------------------------------------------------------//
	// ---------------------------------------------Cada vez que se enfoca la app resume el ciclo anterior

	@Override
	protected void onRestart() {
		Log.d("onRestart","3");
		validarHilos();
		// Reloads the list and restores the static reference when the activity comes back to the
		// front.
		fillData();

		instancia = this;
		super.onRestart();
	}

	// Releases the novedad cursors that onCreate opened for the dialogs.
	@Override
	protected void onDestroy() {
		cNovedades1.close();
		cNovedades2.close();
		super.onDestroy();
	}
	// ---------------------------------------------------------------------------------------------//
	// -----------------------------------------------------------------------Descargar productos-- -//
	private void descargar() {

		//Cambia indicador de tarea (hilo) en ejecución
		A01_MainActivity.instance.hiloResultado = true;
		A01_MainActivity.instance.hiloCorre = "descargarClientes";

		//Crea el envio de datos
		A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(instancia);
		A01_MainActivity.instance.hiloEnviarDatos.start();

		DescargarProductos descargarProductos = new DescargarProductos(instancia);
		descargarProductos.descargaProductos(2, "");


	}

}
