/*
 * Lets a salesperson browse or search the product table and add the tapped product as a detail
 * line of the current order, whose id and running totals live in the shared "gestion_ventas"
 * store. onCreate and the fillData methods fill the list, and onListItemClick loads one product
 * into the labels and into the product fields. onClick then validates quantity, changes, discount
 * and inventory before crearPedidoDetalle writes the line. crearPedidoDetalle also updates
 * inventory and sales counters and adds the line to the order totals. Managed dialogs, keyed by
 * the DIALOGO_* ids and INVENTARIO_NEGATIVO, carry each confirmation step. Backing out through
 * atras deletes the whole order.
 */
package com.fenlatra.gestionventas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import com.fenlatra.gestionventas.util.InternalStorage;
import com.fenlatra.gestionventas.util.Utilidades;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * One screen serves one open order; it reads the order id, customer data and totals from
 * InternalStorage and also changes counters and threads held on A01_MainActivity.instance.
 */
public class A21_ListaProductos extends ListActivity implements View.OnClickListener {

	/**
	 * Item id of the single options-menu entry, matched again in onMenuItemSelected.
	 */
	private static final int PEDIDO = Menu.FIRST;
	/**
	 * Ids of the managed dialogs built in onCreateDialog; with INVENTARIO_NEGATIVO (3) they must
	 * stay distinct, because showDialog, dismissDialog and removeDialog all key on them.
	 */
	private static final int DIALOGO_NOVEDADES = 0;
	private static final int DIALOGO_ERROR1 = 1;
	private static final int DIALOGO_ATRAS = 2;
	/**
	 * Static handle to the live screen, reassigned in onCreate, onResume and onRestart and handed
	 * to the database adapter and the download helpers.
	 */
	public static A21_ListaProductos instancia;
	private VentasDbAdapter dbVentas;
	private EditText edtCodigo, edtCantidad, edtCambios, edtDescuento;
	private Button btnBuscarBarcode, btnBuscarCodigo, btnBuscarNombre,
			btnBuscarLinea, btnAdicionarProducto;
	private ImageButton btnAtras, btnPedido;
	private TextView txvInfoProd1, txvInfoProd2, txvInfoProd3, txvInfoProd4,
			txvInfoProd5, txvInfoProd6, txvInfoProd7, txvInfoProd8,
			txvInfoProd9, txvInfoProd10;
	/**
	 * Flag read from the global table; only "1" shows the barcode scan button.
	 */
	private String barcode;
	/**
	 * "-1" means no product has been tapped yet; adding is refused while productoCodigo still
	 * holds it.
	 */
	private String productoCodigo = "-1";
	/**
	 * Set from the tapped product, then replaced by the discounted unit price inside
	 * crearPedidoDetalle when a discount applies.
	 */
	private String productoPrecio = "-1";
	private String productoIVA = "-1";
	private String productoNombre = "-1";
	/**
	 * Subtotal, IVA and total of the last line added, shown again by onResume and onRestart.
	 */
	private double ProductoSubtotal=0;
	private double ProductoTotal=0;
	private double ProductoTotalIVA =0;
	private TableLayout tlDatosProducto;
	private TextView mPedido, mTotalPedido, mTotalProd, mTituloProductos,tvDescuento;
	private TableRow trInfoDescuento;
	private AlertDialog dialogNovedades;
	public InternalStorage internalStorage;
	private ListView lvProductos;
	private Context context;
	private AlertDialog dialogErrores;
	/**
	 * tituloError and textoError are written just before showDialog and read while the dialog is
	 * built, so each dialog is removed after use to pick up new text next time.
	 */
	private String tituloError, textoError, linea;
	private int lin;
	private NumberFormat numberFormat;
	private LinearLayout llBotones, llLinearLayout;
	/**
	 * inventario comes from the tapped product, or 0 when that column is missing;
	 * novedadSeleccionada is -1 until a change reason is picked, and 0 is used for lines without
	 * changes.
	 */
	private int inventario = 0, novedadSeleccionada = -1;
	private static final int INVENTARIO_NEGATIVO = 3;

	/**
	 * Held as a field because the novedades dialog listeners read rows from it after
	 * onCreateDialog has returned.
	 */
	private Cursor cNovedades;
	private final String TAG = "A21_ListaProductos";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screen is locked to portrait with no title bar before the layout is set;
		// requestWindowFeature has to run before setContentView.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.p21_productos_list);
		instancia = this;
		context = this;

		internalStorage = new InternalStorage(context);

		numberFormat = new DecimalFormat("#,##0.00");

		// Adapter is opened and closed around each use rather than held open for the screen's
		// life.
		dbVentas = new VentasDbAdapter(instancia);

		edtCodigo = (EditText) findViewById(R.id.p21_edt_codigo);

		btnBuscarCodigo = (Button) findViewById(R.id.p21_btn_buscarcodigo);
		btnBuscarCodigo.setOnClickListener(this);

		btnBuscarNombre = (Button) findViewById(R.id.p21_btn_buscarnombre);
		btnBuscarNombre.setOnClickListener(this);

		btnBuscarLinea = (Button) findViewById(R.id.p21_btn_buscarlinea);
		btnBuscarLinea.setOnClickListener(this);

		btnAdicionarProducto = (Button) findViewById(R.id.mAdicionarProducto);
		btnAdicionarProducto.setOnClickListener(this);

		btnBuscarBarcode = (Button) findViewById(R.id.p21_btn_buscarBarcode);
		btnBuscarBarcode.setOnClickListener(this);

		dbVentas.open();
		// Row 1 of the global table holds the settings read here (barcode, linea, dcto_producto).
		barcode = dbVentas.getStringFieldTable("global", "barcode", 1);
		dbVentas.close();
		// Value is trimmed before the comparison, so " 1" also shows the button; any other value
		// hides it with GONE, which frees its space.
		btnBuscarBarcode.setVisibility(barcode.trim().equals("1") ? View.VISIBLE
				: View.GONE);

		btnAtras = (ImageButton) findViewById(R.id.p21_btn_atras);
		btnAtras.setOnClickListener(this);

		btnPedido = (ImageButton) findViewById(R.id.p21_btn_pedido);
		btnPedido.setOnClickListener(this);

		txvInfoProd1 = (TextView) findViewById(R.id.mInfoProd1);
		txvInfoProd1.setText("Código de Línea: ");
		txvInfoProd2 = (TextView) findViewById(R.id.mInfoProd2);
		txvInfoProd2.setText("Línea: ");
		txvInfoProd3 = (TextView) findViewById(R.id.mInfoProd3);
		txvInfoProd3.setText("Código de Producto: ");
		txvInfoProd4 = (TextView) findViewById(R.id.mInfoProd4);
		txvInfoProd4.setText("Producto: ");
		txvInfoProd5 = (TextView) findViewById(R.id.mInfoProd5);
		txvInfoProd5.setText("Precio($):");
		txvInfoProd6 = (TextView) findViewById(R.id.mInfoProd6);
		txvInfoProd6.setText("IVA(%):");
		txvInfoProd7 = (TextView) findViewById(R.id.mInfoProd7);
		txvInfoProd7.setText("Embarque:");
		txvInfoProd8 = (TextView) findViewById(R.id.mInfoProd8);
		txvInfoProd8.setText("Inventario:");
		txvInfoProd9 = (TextView) findViewById(R.id.mInfoProd9);
		txvInfoProd9.setText("Descuento Máximo:");
		txvInfoProd10 = (TextView) findViewById(R.id.mInfoProd10);
		txvInfoProd10.setText("Valor del descuento:");
		tvDescuento = (TextView) findViewById(R.id.tvDescuento);
		trInfoDescuento=(TableRow) findViewById(R.id.trInfoDescuento);
		tlDatosProducto = (TableLayout) findViewById(R.id.tlDatosProducto);

		edtCantidad = (EditText) findViewById(R.id.mCantidad);
		edtCambios = (EditText) findViewById(R.id.mCambios);
		edtDescuento = (EditText) findViewById(R.id.mDescuento);

		mTotalProd = (TextView) findViewById(R.id.mTotalProd);
		mTotalProd.setText("Subtotal:       \tIVA:\t\t\tTotal:\t");
		mPedido = (TextView) findViewById(R.id.mPedido);
		// Header shows the customer NIT and branch stored in "gestion_ventas" before this screen
		// opens.
		mPedido.setText("NIT:"
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"nit_cliente") + " Suc:"
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"sucursal_cliente"));
		mTotalPedido = (TextView) findViewById(R.id.mTotalPedido);
		// Order totals are shown here as stored; onResume replaces this with the formatted
		// numbers.
		mTotalPedido.setText("Subtotal:"
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"subtotal")
				+ "\tIVA:"
				+ internalStorage.getInfoCompartido("gestion_ventas", "iva")
				+ "\tTotal:"
				+ internalStorage.getInfoCompartido("gestion_ventas", "total"));
		mTituloProductos = (TextView) findViewById(R.id.mTituloProductos);

		llBotones = (LinearLayout) findViewById(R.id.p21_ll_botones);
		llLinearLayout = (LinearLayout) findViewById(R.id.p21_linearlayout);

		lvProductos = (ListView) findViewById(android.R.id.list);
		// Asks the parent not to intercept the gesture so the list keeps scrolling inside a
		// scrolling parent; returning false still lets the list handle the touch itself.
		lvProductos.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		dbVentas.open();
		linea = dbVentas.getStringFieldTable("global", "linea", 1);
		dbVentas.close();
		Log.d("A04_ConsultarProductos", "Linea " + linea);
		// linea must hold an integer; 0 removes the line-search button and the line-code label
		// from their layouts.
		lin = Integer.parseInt(linea);
		if (lin == 0) {

			llBotones.removeView(btnBuscarLinea);
			llLinearLayout.removeView(txvInfoProd1);
		}
		// The GPS and send thread are created before the first list load.
		validarHilos();
		fillData();

		dbVentas.open();
		String validacionDescuento= dbVentas.getValGlobal("dcto_producto");
		// "0" hides every discount view and "1" shows them; any other value leaves the layout
		// defaults.
		if(validacionDescuento.equals("0")) {
			txvInfoProd9.setVisibility(View.GONE);
			txvInfoProd10.setVisibility(View.GONE);
			edtDescuento.setVisibility(View.GONE);
			tvDescuento.setVisibility(View.GONE);
			trInfoDescuento.setVisibility(View.GONE);
		}else if (validacionDescuento.equals("1")){
			txvInfoProd9.setVisibility(View.VISIBLE);
			txvInfoProd10.setVisibility(View.VISIBLE);
			edtDescuento.setVisibility(View.VISIBLE);
			tvDescuento.setVisibility(View.VISIBLE);
			trInfoDescuento.setVisibility(View.VISIBLE);
		}
		dbVentas.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 is the one Barcodelaunch uses; a cancelled scan leaves edtCodigo
		// unchanged.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				Log.d("A04_ConsultaProductos",
						"************************scaneer:" + contents);
				// The scan only fills the code field; the user still taps the code search to
				// filter the list.
				edtCodigo.setText(contents);
			} 
		} 
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each managed dialog from current state; every confirming path calls dismissDialog
		// and then removeDialog, so the next showDialog rebuilds the dialog with fresh text and a
		// fresh cursor.
		Dialog dialog;
		switch (id) {
		case DIALOGO_NOVEDADES:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Novedad de cambio");
			dbVentas.open();
			// The previous dialog was removed before this rebuild, so its cursor is closed.
			if (cNovedades != null) cNovedades.close();
			// The change-reason rows come from nombresNovedades("2"); the first row's _id is
			// preselected so pressing OK without touching the list matches checked index 0 below.
			cNovedades = dbVentas.nombresNovedades("2");
			dbVentas.close();
			if (cNovedades.getCount() > 0) {
				cNovedades.moveToPosition(0);
				novedadSeleccionada = cNovedades.getInt(cNovedades
						.getColumnIndexOrThrow("_id"));
			}
			// Rows are labelled by the nombre_novedad column, and the first entry starts checked.
			alertDialog.setSingleChoiceItems(cNovedades, 0, "nombre_novedad",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Reads column 0 of the tapped row as the reason id.
							cNovedades.moveToPosition(whichButton);
							novedadSeleccionada = cNovedades.getInt(0);
						}
					});
			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// OK falls back to the first row when no reason is set, writes the
							// line, then blanks the inputs so the next product starts empty.
							dismissDialog(DIALOGO_NOVEDADES);

							removeDialog(DIALOGO_NOVEDADES);

							if (novedadSeleccionada == -1) {
								cNovedades.moveToPosition(0);
								novedadSeleccionada = cNovedades.getInt(0);
								Log.d(TAG, "Novedad Seleccionada -1:"
										+ novedadSeleccionada);
							} else {
								Log.d(TAG, "Novedad SeleccionadaP:"
										+ novedadSeleccionada);
							}
							crearPedidoDetalle();
							edtCantidad.setText("");
							edtCambios.setText("");
							edtDescuento.setText("");

						}
					});
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// PAGE_UP on key-down acts like OK; returning false leaves the key to default
					// handling.
					if (keyCode == KeyEvent.KEYCODE_PAGE_UP
							&& event.getAction() == KeyEvent.ACTION_DOWN) {

						dismissDialog(DIALOGO_NOVEDADES);

						removeDialog(DIALOGO_NOVEDADES);

						if (novedadSeleccionada == -1) {
							cNovedades.moveToPosition(0);
							novedadSeleccionada = cNovedades.getInt(0);
							Log.d("Novedad Seleccionada -1",
									Integer.toString(novedadSeleccionada));
						} else {
							Log.d("Novedad SeleccionadaP",
									Integer.toString(novedadSeleccionada));
						}
						crearPedidoDetalle();
						edtCantidad.setText("");
						edtCambios.setText("");
						edtDescuento.setText("");
					}
					return false;
				}
			});
			dialogNovedades = alertDialog.create();
			dialog = dialogNovedades;
			break;
		case DIALOGO_ERROR1:
			AlertDialog.Builder alertDialogError = new AlertDialog.Builder(this);
			// Shared message dialog for errors and also for the "OK" notice after a line is added;
			// its button only closes it.
			alertDialogError.setTitle(tituloError);
			alertDialogError.setMessage(textoError);
			alertDialogError.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(DIALOGO_ERROR1);

							removeDialog(DIALOGO_ERROR1);

						}
					});
			alertDialogError.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_PAGE_UP
							&& event.getAction() == KeyEvent.ACTION_DOWN) {

						dismissDialog(DIALOGO_ERROR1);

						removeDialog(DIALOGO_ERROR1);

					}
					return false;
				}
			});
			dialogErrores = alertDialogError.create();
			dialog = dialogErrores;
			break;
		case DIALOGO_ATRAS:
			AlertDialog.Builder alertDialogAtras = new AlertDialog.Builder(this);
			alertDialogAtras.setTitle(tituloError);
			alertDialogAtras.setMessage(textoError);
			alertDialogAtras.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK deletes the order through atras before the screen finishes.
							atras();
							dismissDialog(DIALOGO_ATRAS);

							removeDialog(DIALOGO_ATRAS);

							finish();
						}
					});
			// Cancel only closes the dialog and keeps the order.
			alertDialogAtras.setNegativeButton("Cancelar",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialogAtras.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_PAGE_UP
							&& event.getAction() == KeyEvent.ACTION_DOWN) {

						atras();
						dismissDialog(DIALOGO_ATRAS);

						removeDialog(DIALOGO_ATRAS);

						finish();
					}
					return false;
				}
			});
			dialogErrores = alertDialogAtras.create();
			dialog = dialogErrores;
			break;

		// Asked when the quantity is above the product's inventory. "Si" continues exactly like a
		// normal add: changes above zero open the reason dialog, otherwise the line is written
		// with reason 0. "No" drops the add and keeps the inputs.
		case INVENTARIO_NEGATIVO:
			AlertDialog.Builder alertDialogInv = new AlertDialog.Builder(
					this);
			alertDialogInv.setTitle("INVENTARIO NEGATIVO");
			alertDialogInv
					.setMessage("La cantidad pedida supera a la del inventario. ¿Continuar con el pedido?");
			alertDialogInv.setPositiveButton("Si",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(INVENTARIO_NEGATIVO);
							removeDialog(INVENTARIO_NEGATIVO);
							// edtCambios already holds a number string here, because onClick fills
							// blanks with "0" first.
							if (Integer.parseInt(edtCambios.getText()
									.toString()) > 0) {
								showDialog(DIALOGO_NOVEDADES);
							} else {
								novedadSeleccionada = 0;
								crearPedidoDetalle();
								edtCantidad.setText("");
								edtCambios.setText("");
								edtDescuento.setText("");
							}
						}
					});
			alertDialogInv.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alertDialogInv.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_PAGE_UP
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						dismissDialog(INVENTARIO_NEGATIVO);
						removeDialog(INVENTARIO_NEGATIVO);
						if (Integer.parseInt(edtCambios.getText().toString()) > 0) {
							showDialog(DIALOGO_NOVEDADES);
						} else {
							novedadSeleccionada = 0;
							crearPedidoDetalle();
							edtCantidad.setText("");
							edtCambios.setText("");
							edtDescuento.setText("");
						}
					}
					return false;
				}
			});
			dialogErrores = alertDialogInv.create();
			dialog = dialogErrores;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Discards the current order: restores inventory, deletes the order and its detail lines, then
	 * lowers today's visita counters for tipo 1 and tipo 3.
	 */
	private void atras() {
		dbVentas.open();
		// The inventory call runs first, while the order and its details still exist; all three
		// calls parse id_pedido as an integer.
		dbVentas.updateCancelarInventario(Integer.parseInt(internalStorage
				.getInfoCompartido("gestion_ventas", "id_pedido")));
		dbVentas.deletePedido(Integer.parseInt(internalStorage
				.getInfoCompartido("gestion_ventas", "id_pedido")));
		dbVentas.deletePedidoD(Integer.parseInt(internalStorage
				.getInfoCompartido("gestion_ventas", "id_pedido")));
		Cursor cursor = null;
		// UPDATE statements go through ejecutarQuerySelect; the day filter comes from
		// Utilidades.getDia().
		String query = "UPDATE visita SET numero=(numero - 1) WHERE dia = "
				+ Utilidades.getDia() + "\t\tand tipo=1";
		try {
			cursor = dbVentas.ejecutarQuerySelect(query);
		} finally {
			cursor.close();
		}
		query = "UPDATE visita SET numero=(numero - 1) WHERE dia = "
				+ Utilidades.getDia() + "\t\tand tipo=3";
		try {
			cursor = dbVentas.ejecutarQuerySelect(query);
		} finally {
			cursor.close();
		}
		dbVentas.close();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on which view was clicked; every search first hides the soft keyboard bound
		// to edtCodigo.
		if (v.equals(btnBuscarCodigo)) {
			// Code search needs text; an empty field shows the error dialog instead of filtering.
			if (!edtCodigo.getText().toString().equals("")) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtCodigo.getWindowToken(), 0);
				mTituloProductos.setTextColor(getResources().getColor(
						R.color.negro));
				mTituloProductos.setText("Filtro Código: "
						+ edtCodigo.getText().toString());
				fillDataBusquedaCodigo();
			} else {
				tituloError = "ERROR";
				textoError = "Debe ingresar el código a buscar.";
				showDialog(DIALOGO_ERROR1);
			}
		} else if (v.equals(btnBuscarNombre)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtCodigo.getWindowToken(), 0);
			mTituloProductos.setTextColor(getResources().getColor(R.color.negro));
			mTituloProductos.setText("Filtro Nombre: "
					+ edtCodigo.getText().toString());
			fillDataBusquedaNombre();
		} else if (v.equals(btnBuscarLinea)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtCodigo.getWindowToken(), 0);
			mTituloProductos.setTextColor(getResources().getColor(R.color.negro));
			mTituloProductos.setText("Filtro Línea: "
					+ edtCodigo.getText().toString());
			fillDataBusquedaLinea();
		} else if (v.equals(btnAdicionarProducto)) {
			// Adding needs a tapped product. Blank inputs become "0", then these checks run in
			// order: both counts zero, product already in the order, discount above the product
			// maximum. Next comes inventory, then the change reason, and finally the line is
			// written.
			if(!productoCodigo.equals("-1")) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtCambios.getWindowToken(), 0);
				if (edtCambios.getText().toString().equals(null)) {
					edtCambios.setText("0");
				}
				if (edtCantidad.getText().toString().equals(null)) {

					edtCantidad.setText("0");
				}
				// Example: quantity 5 with changes blank becomes quantity "5" and changes "0", so
				// the parseInt calls below get numbers.
				if (edtCambios.getText().toString().equals("")) {

					edtCambios.setText("0");
				}
				if (edtCantidad.getText().toString().equals("")) {
					edtCantidad.setText("0");
				}
	
				if (edtDescuento.getText().toString().equals("")) {
					edtDescuento.setText("0");
				}
	
				// At least one of quantity or changes must be above zero.
				if (edtCambios.getText().toString().equals("0")
						&& edtCantidad.getText().toString().equals("0")) {
					tituloError = "ERROR";
					textoError = "La cantidad de productos a pedir o cambiar debe ser mayor a cero.";
					showDialog(DIALOGO_ERROR1);
				} else if (tieneDetalle(
						productoCodigo,
						internalStorage.getInfoCompartido("gestion_ventas",
								"id_pedido"))) {
					tituloError = "ERROR";
					textoError = "Este producto ya se encuentra en el pedido.";
					showDialog(DIALOGO_ERROR1);
				} else if (!edtDescuento.getText().toString().equals("")
						&& internalStorage.getInfoCompartido("gestion_ventas",
								"dcto_producto").equals("1")
						&& Integer.parseInt(internalStorage.getInfoCompartido(
								"gestion_ventas", "max_dcto_producto")) < Integer
								.parseInt(edtDescuento.getText().toString())) {
					tituloError = "ERROR";
					textoError = "El descuento establecido, supera el maximo de este producto ("
							+ internalStorage.getInfoCompartido(
									"gestion_ventas", "max_dcto_producto")
							+ "%)";
					showDialog(DIALOGO_ERROR1);
				} else {
					// An unparsable quantity counts as 0 for the inventory check.
					int cantidad = 0;
					try {
						cantidad = Integer.parseInt(edtCantidad.getText()
								.toString());
					} catch (NumberFormatException ex) {
	
					}
					// Example: inventario 4 with quantity 5 asks for confirmation, while quantity
					// 4 goes straight on.
					if (cantidad > inventario) {
						showDialog(INVENTARIO_NEGATIVO);
					} else if (Integer.parseInt(edtCambios.getText().toString()) > 0) {
						showDialog(DIALOGO_NOVEDADES);
					} else {
						novedadSeleccionada = 0;
						crearPedidoDetalle();
						edtCantidad.setText("");
						edtCambios.setText("");
						edtDescuento.setText("");
					}
	
				}
			}else{
				tituloError = "ERROR DE SELECCIÓN";
				textoError = "Debe seleccionar un producto.";
				showDialog(DIALOGO_ERROR1);
			}

		} else if (v.equals(btnBuscarBarcode)) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtCodigo.getWindowToken(), 0);

			// Devices reporting Build.DEVICE "i886" get a notice instead of the scanner.
			if (!Build.DEVICE.equals("i886")) {

				Barcodelaunch();
			} else {
				SetMessage("Alerta", "Este dispositivo no soporta autofoco");
			}
		} else if (v.equals(btnAtras)) {

			// Back button asks for confirmation before atras deletes the order.
			tituloError = "Alerta";
			textoError = "Este pedido no podrá modificarse en esta sesión.";
			showDialog(DIALOGO_ATRAS);

		} else if (v.equals(btnPedido)) {
			Log.d(TAG,
					"Idpedidocambio "
							+ internalStorage.getInfoCompartido(
									"gestion_ventas", "id_pedido_cambio"));
			Log.d(TAG,
					"Idpedidocambio size"
							+ internalStorage.getInfoCompartido(
									"gestion_ventas", "id_pedido_cambio").length());
			// A non-empty id_pedido_cambio means this screen was opened from another flow, so it
			// just closes; otherwise the order detail list opens.
			if (internalStorage.getInfoCompartido("gestion_ventas",
					"id_pedido_cambio").length() > 0) {
				finish();
			} else {
				Log.d("getSelectedItemId",
						internalStorage.getInfoCompartido("gestion_ventas",
								"nit_cliente"));
				Intent i = new Intent(this, A22_ListaDetallesPedido.class);
				startActivity(i);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, PEDIDO, 0, "PEDIDO").setIcon(R.drawable.pedido1);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key follows the same rule as btnPedido and btnAtras and returns true so the default
		// back action does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// CLICK ES EL BACK

			if (internalStorage.getInfoCompartido("gestion_ventas",
					"id_pedido_cambio").length() > 0) {
				finish();
			} else {
				tituloError = "Alerta";
				textoError = "Este pedido no podrá modificarse en esta sesión.";
				showDialog(DIALOGO_ATRAS);
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		dbVentas.open();
		// id is the row _id that the SimpleCursorAdapter exposes for the tapped item.
		Cursor cProducto = dbVentas.fetchProducto(String.valueOf(id));
		dbVentas.close();
		// Managed cursors are tied to the activity lifecycle, so this one is not closed here.
		startManagingCursor(cProducto);
		productoCodigo = cProducto.getString(cProducto
				.getColumnIndexOrThrow("cod"));
		productoIVA = cProducto.getString(cProducto
				.getColumnIndexOrThrow("iva"));
		Log.i(TAG, "IVA del producto " + productoIVA);
		productoPrecio = cProducto.getString(cProducto
				.getColumnIndexOrThrow("precio"));
		productoNombre = cProducto.getString(cProducto
				.getColumnIndexOrThrow("nombre_producto"));
		// Result sets without an inventario column give 0.
		try {
			inventario = cProducto.getInt(cProducto.getColumnIndexOrThrow("inventario"));
		} catch (IllegalArgumentException ex) {
			inventario = 0;
		}

		mTituloProductos.setTextColor(getResources().getColor(R.color.negro));
		mTituloProductos.setText("Producto: " + productoNombre);
		txvInfoProd1.setText("Código de Línea: "
				+ cProducto.getString(cProducto
						.getColumnIndexOrThrow("codigo_linea")));
		txvInfoProd2.setText("Línea: "
				+ cProducto.getString(cProducto
						.getColumnIndexOrThrow("nombre_linea")));
		txvInfoProd3.setText("Código de Producto: " + productoCodigo);
		txvInfoProd4.setText("Producto: "
				+ cProducto.getString(cProducto
						.getColumnIndexOrThrow("nombre_producto")));
		txvInfoProd5.setText("Precio($):" + productoPrecio);
		txvInfoProd6.setText("IVA(%):" + productoIVA);
		txvInfoProd7.setText("Embarque: "
				+ cProducto.getString(cProducto
						.getColumnIndexOrThrow("embalaje")));
		txvInfoProd8.setText("Inventario:" + inventario);
		dbVentas.open();
		String dctoXProducto = dbVentas.getValGlobal("dcto_producto");
		dbVentas.close();
		Log.i(TAG,"dctoXProducto "+dctoXProducto);
		Log.i(TAG,"DESCUENTO AL PROD "+cProducto.getInt(cProducto.getColumnIndexOrThrow("descuento")));
		// dcto_producto must parse as an integer; the maximum-discount label is filled only when
		// it is 1.
		if(Integer.parseInt(dctoXProducto)==1) {
			
			txvInfoProd9.setText("Descuento Máximo: "
					+ cProducto.getInt(cProducto.getColumnIndexOrThrow("descuento"))
					+ "%");
		}
		// Maximum discount is stored whatever the setting, and the add check in onClick reads it.
		internalStorage.setInfoCompartido("gestion_ventas", "max_dcto_producto",
				cProducto.getString(cProducto
						.getColumnIndexOrThrow("descuento")));
		tlDatosProducto.setStretchAllColumns(true);
		tlDatosProducto.setShrinkAllColumns(true);


		// The duplicate warning appears at selection time; otherwise the previous line's discount
		// value and totals are cleared.
		if (tieneDetalle(
				productoCodigo,
				internalStorage.getInfoCompartido(
						"gestion_ventas", "id_pedido"))) {
			tituloError = "ERROR";
			textoError = "Este producto ya se encuentra en el pedido.";
			showDialog(DIALOGO_ERROR1);
		} else {
			txvInfoProd10.setText("");
			mTotalProd.setText("");
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case PEDIDO:
			if (internalStorage.getInfoCompartido("gestion_ventas",
					"id_pedido_cambio").length() > 0) {

				finish();
			} else {
				Log.d("getSelectedItemId",
						internalStorage.getInfoCompartido("gestion_ventas",
								"nit_cliente"));
				Intent i = new Intent(this, A22_ListaDetallesPedido.class);
				startActivity(i);
			}

			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onResume() {
		// Shared store is re-created and both total rows are redrawn with the "#,##0.00" format,
		// so a total of 3213.0 reads "3,213.00".
		internalStorage = new InternalStorage(context);
		mTotalProd.setText("Subtotal:" + numberFormat.format(ProductoSubtotal)
				+ "\tIVA:" + numberFormat.format(ProductoTotalIVA)
				+ "\tTotal:" + numberFormat.format(ProductoTotal));
		mTotalPedido.setText("Subtotal:"
				+ numberFormat.format(Double.parseDouble(internalStorage.getInfoNumberCompartido(
						"gestion_ventas", "subtotal")))
				+ "\tIVA:"
				+ numberFormat.format(Double.parseDouble(internalStorage.getInfoNumberCompartido(
						"gestion_ventas", "iva")))
				+ "\tTotal:"
				+ numberFormat.format(Double.parseDouble(internalStorage.getInfoNumberCompartido(
						"gestion_ventas", "total"))));
		fillData();
		// estado_pedido 1 closes this screen, after the list has already been refreshed.
		if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas",
				"estado_pedido")) == 1) {
			finish();
		}
		instancia = this;

		validarHilos();
		dbVentas = new VentasDbAdapter(instancia);
		dbVentas.open();
		linea = dbVentas.getStringFieldTable("global", "linea", 1);
		dbVentas.close();
		Log.d("A04_ConsultarProductos", "Linea " + linea);
		lin = Integer.parseInt(linea);
		// The settings are re-read here, and super.onResume runs last; after a restart, onResume
		// follows onRestart, so this work repeats.
		super.onResume();
	}

	/**
	 * Writes one detail line for the selected product and updates inventory and the sales
	 * counters. It then adds the line's subtotal, IVA and total to the order totals in the shared
	 * store and shows a confirmation. It reads edtCantidad, edtCambios, edtDescuento and
	 * novedadSeleccionada as onClick or the dialogs left them.
	 */
	private void crearPedidoDetalle() {
		int cantidad = 0;
		try {
			cantidad = Integer.parseInt(edtCantidad.getText().toString());
		} catch (NumberFormatException ex) {

		}
		Log.d(TAG,"**************** CodigodPPP"+productoCodigo);
		long idproducto = 0;
		dbVentas.open();
		// Discount line only when the global dcto_producto is "1"; otherwise the plain
		// createPedidoDetalle call is used.
		if(dbVentas.getValGlobal("dcto_producto").equals("1")){
			if(edtDescuento.getText().toString()!="") {
				// El descuento se ingresa como porcentaje; se pasa a factor y se resta del precio del producto.
				Double descuento = Double.parseDouble(edtDescuento.getText().toString());
				Double factorDescuento= descuento/100;
				internalStorage.setInfoCompartido(
						"gestion_ventas", "factor_dcto",
						String.valueOf(factorDescuento));
				// Example: price 1000 with discount 10 gives factor 0.1 and a unit discount of
				// 100, both also saved to the shared store.
				Double valorRealDescuento = Double.parseDouble(productoPrecio)*factorDescuento;
				internalStorage.setInfoCompartido(
						"gestion_ventas", "valor_real_dcto",
						String.valueOf(valorRealDescuento));
				// Price becomes 900 in the example, and the line, the sales counters and the
				// subtotal all use this value.
				productoPrecio = String.valueOf(Double.parseDouble(productoPrecio)-valorRealDescuento);
				Log.i(TAG,"El valor real del descuento sobre el producto es "+valorRealDescuento);
				Log.i(TAG,"Código de producto "+productoCodigo);
				// The discount argument is the unit discount times the quantity (100 × 3 = 300),
				// followed by the unit discount, quantity, changes and reason id.
				idproducto = dbVentas.createPedidoDetalleConDcto(
						internalStorage.getInfoCompartido("gestion_ventas",
								"id_pedido"), productoCodigo, productoNombre,
						productoPrecio, productoIVA, String.valueOf(valorRealDescuento*Double.parseDouble(edtCantidad.getText().toString())), String.valueOf(valorRealDescuento),edtCantidad.getText().toString(),
								edtCambios.getText().toString(),
						Integer.toString(novedadSeleccionada));


			}
		}else{
			idproducto = dbVentas.createPedidoDetalle(
					internalStorage.getInfoCompartido("gestion_ventas",
							"id_pedido"), productoCodigo, productoNombre,
					productoPrecio, productoIVA, edtCantidad.getText()
							.toString(), edtCambios.getText().toString(),
					Integer.toString(novedadSeleccionada));
		}
		
		dbVentas.close();
		dbVentas.open();
		// Inventory drops by the parsed quantity only; changes are not counted here.
		dbVentas.updateInventario3(productoCodigo, cantidad);
		dbVentas.close();


		// Day and month sales grow by price × quantity × (1 + IVA/100); example: 900 × 3 × 1.19 =
		// 3213.
		A01_MainActivity.instance.VENTAS_DIA = A01_MainActivity.instance.VENTAS_DIA
				+ (Double.parseDouble(productoPrecio) * cantidad * (1 + (Double
						.parseDouble(productoIVA) / 100)));
		A01_MainActivity.instance.VENTAS_MES = A01_MainActivity.instance.VENTAS_MES
				+ (Double.parseDouble(productoPrecio) * cantidad * (1 + (Double
						.parseDouble(productoIVA) / 100)));
		// A budget of zero or less gives 0 instead of a division by it.
		if (A01_MainActivity.instance.PRESUPUESTO > 0) {
			A01_MainActivity.instance.CUMPLIMIENTO_VENTAS = A01_MainActivity.instance.VENTAS_MES
					/ A01_MainActivity.instance.PRESUPUESTO;
		} else {
			A01_MainActivity.instance.CUMPLIMIENTO_VENTAS = 0;
		}



		Log.d("IDPRODUCTO",Long.toString(idproducto));
		// A returned id of -1 skips the totals and the confirmation.
		if (idproducto!=-1) {
			if (productoPrecio != "-1") { 
				dbVentas.open();
				if(dbVentas.getValGlobal("dcto_producto").equals("1")){
					if(edtDescuento.getText().toString()!="") {
					Double valuePercentageTofinal = Double.parseDouble(edtDescuento.getText().toString());
					// Subtotal uses the already discounted price: 3 × 900 = 2700 in the example.
					ProductoSubtotal= cantidad * Double.parseDouble(productoPrecio);
					Double valorDescuento=0.0;
					valorDescuento=Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas",
								"valor_real_dcto"))*cantidad;
					Log.i(TAG,"valorDescuento "+valorDescuento);
					
					ProductoSubtotal= cantidad * Double.parseDouble(productoPrecio);

					txvInfoProd10 = (TextView) findViewById(R.id.mInfoProd10);
					txvInfoProd10.setText("Valor del descuento: "+numberFormat.format(valorDescuento));
					}
				}else{
					ProductoSubtotal= cantidad * Double.parseDouble(productoPrecio);
				}
				
				dbVentas.close();
				// IVA is a percentage of the subtotal: 2700 × 19 / 100 = 513, so the total is
				// 3213.
				ProductoTotalIVA =(ProductoSubtotal * Double.parseDouble(productoIVA)) / 100;
				ProductoTotal= ProductoSubtotal+ProductoTotalIVA;

				
				// Each order total is the stored value plus this line's value, written back as a
				// string.
				internalStorage.setInfoCompartido(
						"gestion_ventas",
						"subtotal",
						String.valueOf(ProductoSubtotal
								+ Double.parseDouble(internalStorage.getInfoNumberCompartido(
										"gestion_ventas", "subtotal"))));
				internalStorage.setInfoCompartido("gestion_ventas", "iva",
						String.valueOf(ProductoTotalIVA
								+ Double.parseDouble(internalStorage.getInfoNumberCompartido(
										"gestion_ventas", "iva"))));
				internalStorage.setInfoCompartido("gestion_ventas", "total",
						String.valueOf(ProductoTotal
								+ Double.parseDouble(internalStorage.getInfoNumberCompartido(
										"gestion_ventas", "total"))));

			}

			// Both rows show the new values before the success dialog opens.
			mTotalProd.setText("Subtotal:" + numberFormat.format(ProductoSubtotal)
					+ "\tIVA:" + numberFormat.format(ProductoTotalIVA)
					+ "\tTotal:" + numberFormat.format(ProductoTotal));
			
			mTotalPedido.setText("Subtotal:"
					+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido(
							"gestion_ventas", "subtotal")))
					+ "\tIVA:"
					+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido(
							"gestion_ventas", "iva")))
					+ "\tTotal:"
					+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido(
							"gestion_ventas", "total"))));
			tituloError = "OK";
			textoError = "Se agregó el producto: " + productoNombre;
			showDialog(DIALOGO_ERROR1);

		}
	}

	/**
	 * Loads every product into the list, showing nombre_producto in each row; SimpleCursorAdapter
	 * needs the cursor to have an _id column, which onListItemClick then receives as the row id.
	 */
	private void fillData() {
		dbVentas.open();
		cProductos = dbVentas.fetchAllProductos();

		String[] fromProductos = new String[] { "nombre_producto" };
		int[] toProductos = new int[] { R.id.text_table_row };
		SimpleCursorAdapter notes = new SimpleCursorAdapter(this,
				R.layout.table_row, cProductos, fromProductos, toProductos);
		setListAdapter(notes);
		dbVentas.close();
		startManagingCursor(cProductos);
	}

	/**
	 * Exact match on cod using the trimmed field text.
	 */
	private void fillDataBusquedaCodigo() {
		dbVentas.open();
		// Las comillas simples se duplican para que el texto no altere la consulta
		cProductos = dbVentas.ejecutarQuerySelect("SELECT * FROM productos WHERE cod='"
						+ edtCodigo.getText().toString().trim().replace("'", "''") + "'");

		String[] fromProductos = new String[] { "nombre_producto" };
		int[] toProductos = new int[] { R.id.text_table_row };
		SimpleCursorAdapter notes = new SimpleCursorAdapter(this,
				R.layout.table_row, cProductos, fromProductos, toProductos);
		setListAdapter(notes);
		dbVentas.close();
		startManagingCursor(cProductos);
	}

	/**
	 * Name filtering is left to fetchNombreProducto with the untrimmed field text.
	 */
	private void fillDataBusquedaNombre() {
		dbVentas.open();
		cProductos = dbVentas.fetchNombreProducto(edtCodigo
				.getText().toString());

		String[] fromProductos = new String[] { "nombre_producto" };
		int[] toProductos = new int[] { R.id.text_table_row };
		SimpleCursorAdapter notes = new SimpleCursorAdapter(this,
				R.layout.table_row, cProductos, fromProductos, toProductos);
		setListAdapter(notes);
		dbVentas.close();
		startManagingCursor(cProductos);
	}

	/**
	 * Substring match on nombre_linea; SQLite LIKE ignores ASCII case, so "beb" matches "Bebidas",
	 * and an empty field matches every non-null line name.
	 */
	private void fillDataBusquedaLinea() {
		dbVentas.open();
		cProductos = dbVentas
				.ejecutarQuerySelect("SELECT * FROM productos WHERE nombre_linea LIKE '%"
						+ edtCodigo.getText().toString().replace("'", "''") + "%'");

		String[] fromProductos = new String[] { "nombre_producto" };
		int[] toProductos = new int[] { R.id.text_table_row };
		SimpleCursorAdapter notes = new SimpleCursorAdapter(this,
				R.layout.table_row, cProductos, fromProductos, toProductos);
		setListAdapter(notes);
		dbVentas.close();
		startManagingCursor(cProductos);
	}

	/**
	 * Cursor behind the current list, replaced by each fill method.
	 */
	private Cursor cProductos = null;

	/**
	 * True when the order already has a detail line for this product code. idPedido goes into the
	 * SQL unquoted, so it must be numeric.
	 */
	private boolean tieneDetalle(String codigoProducto, String idPedido) {
		Cursor cDetalles = null;
		boolean resp;
		try {
			dbVentas.open();
			cDetalles = dbVentas
					.ejecutarQuerySelect("SELECT * FROM detalles WHERE	idpedido="
							+ idPedido + " AND 		producto='" + codigoProducto.replace("'", "''") + "'");
			dbVentas.close();
			resp = cDetalles.getCount() > 0 ? true : false;
		} finally {
			cDetalles.close();
		}
		return resp;
	}



	/**
	 * Creates the shared GPS object and starts the send thread only when they are missing on
	 * A01_MainActivity.instance, which must already exist.
	 */
	public void validarHilos() {
		if (A01_MainActivity.instance.gps == null) {
			A01_MainActivity.instance.gps = new GPS(this);
		}

		if (A01_MainActivity.instance.hiloEnviarDatos == null) {
			A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(
					this);
			A01_MainActivity.instance.hiloEnviarDatos.start();
		}

	}
	@Override
	protected void onRestart() {

		mTotalProd.setText("Subtotal: " + numberFormat.format(ProductoSubtotal)
				+ "\tIVA: " + numberFormat.format(ProductoTotalIVA)
				+ "\tTotal: " + numberFormat.format(ProductoTotal));
		mTotalPedido.setText("Subtotal:"
				+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido(
						"gestion_ventas", "subtotal")))
				+ "\tIVA:"
				+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido(
						"gestion_ventas", "iva")))
				+ "\tTotal:"
				+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido(
						"gestion_ventas", "total"))));
		fillData();
		if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas",
				"estado_pedido")) == 1) {
			finish();
		}
		instancia = this;

		validarHilos();
		dbVentas = new VentasDbAdapter(instancia);
		dbVentas.open();
		linea = dbVentas.getStringFieldTable("global", "linea", 1);
		dbVentas.close();
		Log.d("A04_ConsultarProductos", "Linea " + linea);
		lin = Integer.parseInt(linea);
		super.onRestart();
	}

	/**
	 * Unmanaged one-off notice whose "Aceptar" button just closes it; unlike the DIALOGO_*
	 * dialogs, it is not rebuilt through onCreateDialog.
	 */
	private void SetMessage(String title, String msg) {
		Log.d("A04_ConsultaProductos", "ingresa el tab cuando para mensajes");
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setButton("Aceptar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	/**
	 * Starts the ZXing scan intent for one-dimensional codes with request code 0. If no app
	 * handles the intent, startActivityForResult throws, and the catch shows the error dialog.
	 */
	private void Barcodelaunch() {
		try {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "ONE_D_MODE");
			startActivityForResult(intent, 0);

		} catch (Exception e) {
			tituloError = "ERROR";
			textoError = "Aplicación de código de barras no instalada. Comuníquese con el administrador.";
			showDialog(DIALOGO_ERROR1);
		}

	}

	/**
	 * Sets the thread flags on A01_MainActivity.instance and replaces its send thread with a new
	 * started one. It marks descargar_info as "1", downloads products, then reloads the full list.
	 */
	private void descargar() {
		Log.i(TAG, "Descarga de productos");
		A01_MainActivity.instance.hiloResultado = true;
		A01_MainActivity.instance.hiloCorre = "descargarClientes";
		A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(
				instancia);
		A01_MainActivity.instance.hiloEnviarDatos.start();

		internalStorage.setInfoCompartido("gestion_ventas",
				"descargar_info", "1");

		new DescargarProductos(instancia).descargaProductos(0, "");
		Log.i(TAG, "Descarga de productos2");
		fillData();

	}

	/**
	 * Puts the inputs and labels back to the texts onCreate sets, leaving the selected product
	 * fields as they are.
	 */
	private void cleanDetailProduct() {
		edtCantidad.setText("");
		edtCambios.setText("");
		edtDescuento.setText("");
		txvInfoProd1.setText("Código de Línea: ");
		txvInfoProd2.setText("Línea: ");
		txvInfoProd3.setText("Código de Producto: ");
		txvInfoProd4.setText("Producto: ");
		txvInfoProd5.setText("Precio($):");
		txvInfoProd6.setText("IVA(%):");
		txvInfoProd7.setText("Embarque:");
		txvInfoProd8.setText("Inventario:");
		txvInfoProd9.setText("Descuento Máximo:");
		mTotalProd.setText("Subtotal:       \tIVA:\t\t\tTotal:\t");
		txvInfoProd10.setText("Valor del descuento:");
		
		
	}
}
