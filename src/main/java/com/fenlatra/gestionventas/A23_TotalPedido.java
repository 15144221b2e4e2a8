/*
 * Shows the current order's subtotal, IVA and total, read from shared storage, and lets the user
 * confirm, print or go back. Confirming runs EnviarPedidoThread, which builds the order URL,
 * updates the order row in the local database and reports back through the handler; the handler
 * then opens dialogs that onCreateDialog builds from the shared tituloError and textoError fields.
 * Printing checks the printer MAC held by A01_MainActivity and either writes the text from
 * infoImprimir over an RFCOMM socket in ImprimirThread, or opens A10_Configuracion and retries
 * when it returns RESULT_OK. Closing a result dialog finishes this screen and earlier order
 * screens.
 */
package com.fenlatra.gestionventas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.ConnectedThread;
import com.fenlatra.gestionventas.util.DescargarProductos;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;
import com.fenlatra.gestionventas.util.Utilidades;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.UUID;

/**
 * Es la página donde se ven los detalles del pedido, subtotal, iva y total.
 */
public class A23_TotalPedido extends Activity implements View.OnClickListener {

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the UI thread; EnviarPedidoThread and ImprimirThread post codes here instead of touching
	 * views themselves.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes -2, -1, 0 and 1 come from the send thread; 100, 101 and 102 come from the
			// print thread.
			switch (msg.what) {
			case -2:
				try {
					// dismissDialog throws if the progress dialog was never shown, so the try
					// keeps the result dialog from being skipped; removeDialog makes the next
					// showDialog build a new one.
					dismissDialog(DIALOGO_PROGRESS);
					removeDialog(DIALOGO_PROGRESS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The title and text must be set before showDialog, because onCreateDialog reads
				// these fields when it builds DIALOGO_ERROR1.
				tituloError = "Pedido";
				textoError = "Pedido Creado";
				showDialog(DIALOGO_ERROR1);
				break;
			case -1:
				try {
					dismissDialog(DIALOGO_PROGRESS);
					removeDialog(DIALOGO_PROGRESS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				tituloError = "ERROR";
				textoError = "Problema generado en el servidor.";
				showDialog(DIALOGO_ERROR1);
				break;
			case 0:
				showDialog(DIALOGO_PROGRESS);
				break;
			case 1:
				// DIALOGO_ERROR2 clears the client and totals from shared storage when the user
				// accepts it.
				tituloError = "OK";
				textoError = "Pedido enviado.";
				showDialog(DIALOGO_ERROR2);
				break;
			case DIALOGO_IMPRIMIENDO:

				// Kept in a field so that code 101 can dismiss it later; textoMensaje must be set
				// before this code is posted.
				pdImprimiendo = new ProgressDialog(instance);
				pdImprimiendo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdImprimiendo.setMessage(textoMensaje);
				pdImprimiendo.setCancelable(false);
				pdImprimiendo.show();
				break;
			case DIALOGO_QUITAR_DIALOGO_IMPRESION:
				// run posts 100 before any 101, and the handler processes them in order, so
				// pdImprimiendo has already been created when this runs.
				pdImprimiendo.dismiss();
				break;
			case DIALOGO_CONFIGURAR_IMPRESORA:

				// Built here rather than through showDialog because it needs Yes and No buttons
				// that open the configuration screen.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						instance);

				alertDialog.setTitle(tituloError);
				alertDialog.setMessage(textoError);
				alertDialog.setPositiveButton("Si",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogErrores.dismiss();
								// Cleared here in the same way as in the first branch of imprimir.
								banderaImprimir = 0;
								Intent in = new Intent(instance,
										A10_Configuracion.class);
								// The result arrives in onActivityResult, which calls imprimir
								// again when the result is RESULT_OK.
								startActivityForResult(in, CONFIGURAR_IMPRESORA);
							}

						});

				alertDialog.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogErrores.dismiss();
							}
						});


				dialogErrores = alertDialog.create();
				dialogErrores.show();

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Order lines separated by ':'; within a line, fields are separated by ';'. Field 1 holds the
	 * product code, field 2 the quantity and field 4 the price, as used by infoImprimir.
	 */
	private String productos = "";
	// ~ Variables Globales. {{{
	private TextView mensajefinal;
	private TextView subtotal;
	private TextView iva;
	private TextView total;
	private Button btnImprimir;
	private ImageButton btnEnviar;
	private ImageButton btnAtras;
	private String ip; // Variable que almacena la url del servidor. (Se obtiene
						// de la base de datos local)
	private String descargas; // Variable que se encarga de almacenar el nombre
								// del archivo php para descargar los productos.
	private String cedula; // Variable que almacena la cedula. (Se obtiene de la
							// base de datos local)
	private String idEmpresa; // Variable que almacena el id de la empresa. (Se
								// obtiene de la base de datos local)
	public InternalStorage internalStorage; // Objeto de la clase InternalStorage
	/**
	 * Reassigned and reopened in several methods; each use opens and closes it around a single
	 * query.
	 */
	private VentasDbAdapter vdb; // Se utiliza para establecer los accesos a la
									// base de datos local
	private ProgressDialog progressDialog; // Ventana emergente para controlar
											// el dialog de la barra de tareas
	private String impresion;
	/**
	 * Set to this activity in onCreate, onResume and onRestart; the threads use it as their
	 * Context.
	 */
	private A23_TotalPedido instance;
	protected Context context;

	// Constantes utilizadas en el manejo de dialogos
	private static final int DIALOGO_ERROR1 = 1;
	private static final int DIALOGO_ERROR2 = 2;
	private static final int DIALOGO_PROGRESS = 3;
	/**
	 * Shared by the display, infoImprimir and the send thread. The send thread replaces it with
	 * "####", so any later print formats its amounts without decimals.
	 */
	private NumberFormat numberFormat;
	private final String TAG = "A23_TotalPedido";

	// Hilo para la impresora bluetooth térmica.
	private Thread hiloImpresora;
	// Mensaje de progreso de la impresión.
	private ProgressDialog pdImprimiendo;
	// Constantes utilizadas en el manejo de dialogos
	private static final int DIALOGO_IMPRIMIENDO = 100;
	private static final int DIALOGO_QUITAR_DIALOGO_IMPRESION = 101;
	private static final int DIALOGO_CONFIGURAR_IMPRESORA = 102;

	// Constantes utilizadas para controlar las acciones de los botones.
	private static final int CONFIGURAR_IMPRESORA = 33;
	/**
	 * Message shown by the spinner that handler code 100 opens.
	 */
	private String textoMensaje;
	/**
	 * Written just before a dialog is requested, either on the UI thread or by ImprimirThread
	 * before it posts 102.
	 */
	private String tituloError;

	private String textoError;
	/**
	 * Starts at 1 and is set to 0 the first time the configuration screen is opened to set up the
	 * printer.
	 */
	private int banderaImprimir = 1;
	/**
	 * Holds whichever alert dialog was created last; the Yes and No buttons of the printer dialog
	 * dismiss it.
	 */
	private AlertDialog dialogErrores;

	// ~ }}}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is fixed to portrait and the title bar is removed before setContentView, as
		// requestWindowFeature requires.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.p23_totalpedido);
		context = this;

		// Creo el objeto de la clase InternalStorage
		internalStorage = new InternalStorage(context);
		// Snapshot of the order lines, used later by printing and sending.
		productos = internalStorage.getInfoCompartido(
				"gestion_ventas", "productos");

		instance = this;
		/*
		 * Formato para calculos con decimales. La variable numberFormat se va a
		 * utilizar para mostrar el subtotal, iva y total con el formato decimal
		 * deseado.
		 */
		numberFormat = new DecimalFormat("#,###.00");
		textoError = "";
		tituloError = "";
		String texto = "<font color='#000000'>Si desea confirmar el pedido para el cliente <b>"
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"razon_social")
				+ "</b> con <b>NIT </b>"
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"nit_cliente") + " presione <b>Confirmar Pedido</b>.</font>";

		// Identificacion de cada fila de la tabla.
		mensajefinal = (TextView) findViewById(R.id.mensajefinal);
		// The confirmation text embeds the client's name and NIT from shared storage as HTML.
		mensajefinal.setText(Html.fromHtml(texto));

		// The stored subtotal must parse as a double; for example, 12500.5 is shown as "$
		// 12,500.50". A value that is not numeric throws here and stops onCreate.
		texto = "<font color='#000000'><b>SUBTOTAL: </b>$ "
				+ numberFormat.format(Double.parseDouble(internalStorage
						.getInfoCompartido("gestion_ventas",
								"subtotal")));

		subtotal = (TextView) findViewById(R.id.mSubTotal);
		subtotal.setText(Html.fromHtml(texto));

		texto = "<font color='#000000'><b>IVA: </b>$ "
				+ numberFormat.format(Double.parseDouble(internalStorage
						.getInfoCompartido("gestion_ventas",
								"iva")));

		iva = (TextView) findViewById(R.id.mIva);
		iva.setText(Html.fromHtml(texto));

		texto = "<font color='#000000'><b>TOTAL: </b>$ "
				+ numberFormat.format(Double.parseDouble(internalStorage
						.getInfoCompartido("gestion_ventas",
								"total")));

		total = (TextView) findViewById(R.id.mTotal);
		total.setText(Html.fromHtml(texto));

		btnEnviar = (ImageButton) findViewById(R.id.p23_btn_enviar);
		btnEnviar.setOnClickListener(this);

		btnAtras = (ImageButton) findViewById(R.id.p23_btn_atras);
		btnAtras.setOnClickListener(this);

		btnImprimir = (Button) findViewById(R.id.btnImprimirPedido);
		btnImprimir.setOnClickListener(this);

		vdb = new VentasDbAdapter(this); // Creo vdb y accedo a la base de datos
											// local.
		vdb.open();
		// Row 1 of the global table holds the device's server URL, seller ID and company ID.
		ip = vdb.getStringFieldTable("global", "ip", 1); // Obtengo
																		// la
																		// ip
																		// del
																		// servidor
																		// en
																		// la
																		// tabla
																		// global
		descargas = "descargasandroid2.php";
		cedula = vdb.getStringFieldTable("global",
				"cedulaVendedor", 1); // Obtengo la cedula del vendedor correpondiente a
							// este dispositivo en la tabla global
		idEmpresa = vdb.getStringFieldTable("global", "idEmpresa",
				1); // Obtengo el id de la empresa en la tabla global
		vdb.close();
		
		vdb.open();
		// The database is opened a second time just to read the print flag.
		impresion = vdb.getStringFieldTable("global", "impresion", 1);
		vdb.close();
		
		// The print button appears only when the stored flag, after trimming, is exactly "1".
		btnImprimir.setVisibility(impresion.trim().equals("1") ? View.VISIBLE : View.GONE);

		// Ensures the GPS and the background sender exist before an order can be sent.
		validarHilos();
	}
	
	@Override
	public void onClick(View v) {

		// The send, back and print buttons are the only views registered with this listener.
		if (v.equals(btnEnviar)) {
			enviar();
		} else if (v.equals(btnAtras)) {
			finish();
		} else if (v.equals(btnImprimir)) {

			imprimir();

		}
	}
	
	/** Se encarga de realizar las acciones necesarias para imprimir. */
	private void imprimir() {

		// A MAC string that is null or badly formed fails this check, so the user is sent to the
		// configuration screen instead.
		if (BluetoothAdapter.checkBluetoothAddress(A01_MainActivity.instance.macImpresora)) {
			// Si el mac es valido, se intenta imprimir.

			BluetoothDevice device = A01_MainActivity.instance.bluetoothAdapter
					.getRemoteDevice(A01_MainActivity.instance.macImpresora);

			// The connection and the write run off the UI thread, because connect blocks.
			hiloImpresora = new ImprimirThread(device,
					A01_MainActivity.instance.bluetoothAdapter);
			hiloImpresora.start();

		} else {
			/*
			 * Se debe configurar la dirección MAC de la impresora y llamar
			 * nuevamente el método.
			 */
			if (banderaImprimir == 1) {
				// Both branches open A10_Configuracion with the same request code; only this one
				// clears the flag.
				banderaImprimir = 0;
				Intent in = new Intent(instance, A10_Configuracion.class);
				startActivityForResult(in, CONFIGURAR_IMPRESORA);

			}else{
				Intent in = new Intent(instance, A10_Configuracion.class);
				startActivityForResult(in, CONFIGURAR_IMPRESORA);
			}

		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id until removeDialog is called, so the dialog keeps the title and text
		// that were current when it was first built.
		Dialog dialog = null;
		AlertDialog.Builder alertDialog;
		switch (id) {

		case DIALOGO_PROGRESS: // Permite mostrar la barra de progreso
			// Not cancelable, so the user must wait for the send thread's result code.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog
					.setMessage("Enviando información. Por favor espere...");
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		// The single button and the PAGE_UP key do the same work: mark estado as "0" and close
		// this screen and the order detail screen.
		case DIALOGO_ERROR1:
			 alertDialog = new  AlertDialog.Builder(this);
			alertDialog.setTitle(tituloError);
			alertDialog.setMessage(textoError);
			alertDialog.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Removing the dialog makes the next showDialog rebuild it with fresh
							// text.
							dismissDialog(DIALOGO_ERROR1);
							removeDialog(DIALOGO_ERROR1);
							internalStorage.setInfoCompartido(
									"gestion_ventas", "estado","0");

							finish();

							// A22_ListaDetallesPedido.instancia is used without a null check,
							// unlike the two screens below.
							A22_ListaDetallesPedido.instancia.finish();
							// When id_pedido_cambio holds any text, the product and client lists
							// stay open; otherwise each one that exists is finished too.
							if (internalStorage.getInfoCompartido(
									"gestion_ventas",
									"id_pedido_cambio").length() > 0)
							{
							}
							else
							{
								if(A21_ListaProductos.instancia!=null)
									A21_ListaProductos.instancia.finish();
								if(A20_ListaClientes.instance!=null)
									A20_ListaClientes.instance.finish();
							}

						}

					});
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					// Only the key-down event of PAGE_UP triggers the action, so the matching
					// key-up does not repeat it.
					if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {

						if (event.getAction() == KeyEvent.ACTION_DOWN) {

							dismissDialog(DIALOGO_ERROR1);
							removeDialog(DIALOGO_ERROR1);

							internalStorage.setInfoCompartido(
									"gestion_ventas", "estado","0");
							finish();
							A22_ListaDetallesPedido.instancia.finish();

							if (internalStorage.getInfoCompartido(
									"gestion_ventas",
									"id_pedido_cambio").length() > 0)
							{
							}
							else
							{
								if(A21_ListaProductos.instancia!=null)
									A21_ListaProductos.instancia.finish();
								if(A20_ListaClientes.instance!=null)
									A20_ListaClientes.instance.finish();
							}
						}

					}
					// Returning false leaves the key event unconsumed.
					return false;
				}
			});
			// The back key cannot dismiss it, so closing always goes through the cleanup above.
			alertDialog.setCancelable(false);
			dialogErrores = alertDialog.create();
			dialog = dialogErrores;
			break;
		// Unlike DIALOGO_ERROR1, this dialog does not call setCancelable(false), so the back key
		// can close it without running the cleanup.
		case DIALOGO_ERROR2:

			alertDialog = new  AlertDialog.Builder(this);
			alertDialog.setTitle(tituloError);
			alertDialog.setMessage(textoError);
			alertDialog.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dismissDialog(DIALOGO_ERROR2);
							removeDialog(DIALOGO_ERROR2);

							// Resets the client, the totals and the order lines in shared storage,
							// so the next order starts empty.
							internalStorage.setInfoCompartido(
									"gestion_ventas",
									"razon_social", "");
							internalStorage
									.setInfoCompartido(
											"gestion_ventas",
											"sucursal_cliente", "");
							internalStorage.setInfoCompartido(
									"gestion_ventas",
									"nit_cliente", "");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "id_cliente",
									"0");

							internalStorage.setInfoCompartido(
									"gestion_ventas", "subtotal", "0");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "iva", "0");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "total", "0");

							internalStorage.setInfoCompartido(
									"gestion_ventas",
									"producto_select", "");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "productos", "");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "estado","0");
							finish();
							A22_ListaDetallesPedido.instancia.finish();
							// Written after both screens are told to finish.
							internalStorage.setInfoCompartido(
									"gestion_ventas",
									"estado_pedido", "1");
						}

					});
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {

						if (event.getAction() == KeyEvent.ACTION_DOWN) {

							dismissDialog(DIALOGO_ERROR2);
							removeDialog(DIALOGO_ERROR2);

							internalStorage.setInfoCompartido(
									"gestion_ventas",
									"razon_social", "");
							internalStorage
									.setInfoCompartido(
											"gestion_ventas",
											"sucursal_cliente", "");
							internalStorage.setInfoCompartido(
									"gestion_ventas",
									"nit_cliente", "");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "id_cliente",
									"0");

							internalStorage.setInfoCompartido(
									"gestion_ventas", "subtotal", "0");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "iva", "0");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "total", "0");

							internalStorage.setInfoCompartido(
									"gestion_ventas",
									"producto_select", "");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "productos", "");
							internalStorage.setInfoCompartido(
									"gestion_ventas", "estado","0");
							finish();
							A22_ListaDetallesPedido.instancia.finish();
							internalStorage.setInfoCompartido(
									"gestion_ventas",
									"estado_pedido", "1");
						}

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
		boolean handle;

		switch (keyCode) {
		// Tecla de página arriba: envía el pedido.
		case KeyEvent.KEYCODE_PAGE_UP:
			enviar();
			handle = true;
			break;
		default:
			handle = super.onKeyDown(keyCode, event);
			break;
		}
		return handle;
	}

	private void enviar() {
		// The thread reports its progress and result through handler codes 0, -2 and -1.
		EnviarPedidoThread enviarThread = new EnviarPedidoThread();
		enviarThread.start();

		// Checked right after start, so the download and the new sender run only if the thread has
		// already ended by the time of this check.
		if (!enviarThread.isAlive()) {
			A01_MainActivity.instance.hiloCorre = "descargarProductos";
			A01_MainActivity.instance.hiloResultado = true;
			DescargarProductos descargarProductos = new DescargarProductos(
					instance);
			descargarProductos.descargaProductos(0, "");
			A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(
					this);
			A01_MainActivity.instance.hiloEnviarDatos.start();

		}
	}
	
    public void validarHilos() {
		// Both objects live on A01_MainActivity's static instance and are created only when
		// missing, so repeated calls do not start a second sender.
		if (A01_MainActivity.instance.gps == null) {
			A01_MainActivity.instance.gps = new GPS(this);
		}
		if (A01_MainActivity.instance.hiloEnviarDatos == null) {
			A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(	this);
			A01_MainActivity.instance.hiloEnviarDatos.start();
		}
    }
    
    /**
     * Reloads the server settings on every resume, so values changed while the activity was
     * stopped are used by the next send.
     */
    protected void onResume() {
		Log.d("onResume", "3");
		validarHilos();

		instance = this;

		vdb = new VentasDbAdapter(this);
		vdb.open();
		ip = vdb.getStringFieldTable("global", "ip", 1);
		descargas = "descargasandroid2.php";

		cedula = vdb.getStringFieldTable("global",
				"cedulaVendedor", 1);
		idEmpresa = vdb.getStringFieldTable("global", "idEmpresa",
				1); // Obtengo el id de la empresa en la tabla global

		vdb.close();

		// super.onResume runs after the settings have been reloaded.
		super.onResume();
	}
    
    /**
     * The same reload as onResume; an activity that restarts goes through both.
     */
    protected void onRestart() {
		Log.d("onResume", "3");
		validarHilos();

		instance = this;

		vdb = new VentasDbAdapter(this); // Creo vdb y accedo a la base de datos
											// local.
		vdb.open();
		ip = vdb.getStringFieldTable("global", "ip", 1); // Obtengo
																		// la
																		// ip
																		// del
																		// servidor
																		// en
																		// la
																		// tabla
																		// global
		descargas = "descargasandroid2.php";

		cedula = vdb.getStringFieldTable("global",
				"cedulaVendedor", 1); // Obtengo la cedula del vendedor correpondiente
							// a este dispositivo en la tabla global

		idEmpresa = vdb.getStringFieldTable("global", "idEmpresa",
				1); // Obtengo el id de la empresa en la tabla global
		vdb.close();

		super.onRestart();
	}
	
    /** Se crea el String que se envía a la impresora. */
	private String infoImprimir() {
		// Spaces in the order date become underscores, the same change the send thread makes.
		String fecha = internalStorage.getInfoCompartido("gestion_ventas", "fecha_pedido");
		fecha = fecha.replace(' ', '_');

		// Drops one trailing ':' so that split does not depend on a final separator. If productos
		// is empty, substring throws here; the send thread wraps the same step in a try.
		if (productos.substring(productos.length() - 1, productos.length())
				.equals(":")) {
			productos = productos.substring(0, productos.length() - 1);
		}
		String result = "";
		int GS = 29;

		String GSs = new Character((char) GS).toString();
		// ESC is character 27. In the text below, ESC is followed by 'a' and a digit, 0, 1 or 2,
		// before each block.
		int esc = 27;
		String ESC = new Character((char) esc).toString();
		// Header with the date, client, NIT and seller read from shared storage, followed by the
		// column line of the detail table.
		result += ESC + 'a' + '1' + "\nFENLATRA" + " " + "S.A.S" + ESC + 'a'
				+ '1' + "\nGESTION_DE_VENTAS" + ESC + 'a' + '1'+"\nPEDIDO REALIZADO" + ESC + 'a' + '0' + "\n\nFecha:\t"+fecha+"\nCliente:\t"+internalStorage.getInfoCompartido("gestion_ventas", "razon_social")+"\nNIT:\t"+internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")+"\nVendedor:\t"+internalStorage.getInfoCompartido("gestion_ventas", "cedula_vendedor")+ESC + 'a' + '1'+"\n\nDETALLE PRODUCTOS\n\n "+ESC + 'a' + '0'+"\n"+ "Producto cantXPrecio" + ESC + 'a' + '2'+"Precio";
		// Each element is one order line; its fields are split again on ';'.
		String[] detalles = productos.split(":");

		String[] campos;

		double valor;
		double cantidad;
		double precio;
		for (int i = 0; i < detalles.length; i++) {

			campos = detalles[i].split(";");
			

				vdb = null; // Asignar a vdb el valor nulo
				vdb = new VentasDbAdapter(instance); // Crear un objeto de la clase VentasDbAdapter
				vdb.open(); // Abrir la base de datos
				// Looks up each product by its code, with single quotes doubled so the code stays
				// inside the SQL literal.
				Cursor cProducto = vdb.ejecutarQuerySelect("SELECT * FROM productos WHERE cod = '"+campos[1].replace("'", "''")+"'");
				vdb.close();
			
			String nom = cProducto.getString(cProducto.getColumnIndexOrThrow("nombre_producto"));
			cProducto.close();
			// Names longer than 10 characters are cut to their first 8; for example, "ACEITE
			// GIRASOL" becomes "ACEITE G", while a 10-character name is printed in full.
			if(nom.length()>10){
				nom = nom.substring(0, 8);
			}
			// Obteniendo la cantidad y el precio.
			cantidad = Float.parseFloat(campos[2]);
			// The values are parsed as float and then widened to double.
			precio = Float.parseFloat(campos[4]);
			// Example: the line "x;P01;3;y;1500" gives cantidad 3 and precio 1500, so valor is
			// 4500, printed as "4,500.00" while numberFormat is still "#,###.00".
			valor = cantidad * precio;
		
			// The raw quantity text is printed before the 'X', followed by the formatted unit
			// price and the line value.
			result+=ESC + 'a' + '0'+"\n"+nom+" "+" "+campos[2]+"X"+numberFormat.format(precio)+ESC + 'a' + '2'+numberFormat.format(valor);
			
		}
		// The totals come from shared storage rather than from the sum of the lines printed above.
		result+=ESC + 'a' + '0'+"\n\nSubtotal:"+ESC + 'a' + '2'+numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "subtotal")))+ESC + 'a' + '0'+"\nIVA:"+ESC + 'a' + '2'+numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "iva")))+ESC + 'a' + '0'+"\nTotal:"+ESC + 'a' + '2'+numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "total")));
		

		// Trailing line feeds are added at the end of the text.
		result += "\n\n\n\n";

		return result;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedData) {
		// Only the printer configuration request is handled; if the user comes back without
		// RESULT_OK, printing is not retried.
		switch (requestCode) {
		case CONFIGURAR_IMPRESORA:
			if (resultCode == RESULT_OK) {
				imprimir();
			}
			break;
		}
	}
	
	/** Realiza un hilo para conectarse e imprimir. */
	private class ImprimirThread extends Thread {
		/**
		 * Null when socket creation failed; run treats that case as a failed connection.
		 */
		private final BluetoothSocket mmSocket;
		private BluetoothAdapter bluetoothAdapter;

		public ImprimirThread(BluetoothDevice p_device,
				BluetoothAdapter bluetoothAdapter) {

			// An IOException from createRfcommSocketToServiceRecord is caught here, leaving tmp
			// null.
			BluetoothSocket tmp = null;
			this.bluetoothAdapter = bluetoothAdapter;
			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice

			try {
				/* IMPRESORA TERMICA */
				tmp = p_device
						.createRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));

			} catch (IOException e) {
			}
			mmSocket = tmp;
		}

		/**
		 * Runs on its own thread: it shows the spinner, tries to connect twice, writes the ticket
		 * and then closes the socket.
		 */
		public void run() {

			Log.d(TAG, "Imprimiendo...");
			textoMensaje = "Imprimiendo...";
			// textoMensaje is set before the post, so the spinner shows this text.
			handler.sendEmptyMessage(DIALOGO_IMPRIMIENDO);

			// Cancel discovery
			bluetoothAdapter.cancelDiscovery();

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				Log.d(TAG, "INICIO mmSocket.connect()_1");
				// No socket (its creation failed) takes the same path as a failed connect.
				if (mmSocket == null)
					throw new IOException("Sin socket");
				// Blocks until the socket connects or throws.
				mmSocket.connect();
				Log.d(TAG, "FIN mmSocket.connect()_1");
				try {
					Log.e(TAG, "Esperando 6sg");
					// Pauses for one second after a successful first connect.
					Thread.sleep(1000);

				} catch (InterruptedException e) {

				}
			} catch (IOException connectException) {
				/*
				 * Prueba una segunda vez conectarse.
				 */
				try {
					// A second attempt on the same socket, made once after the first one fails.
					Log.d(TAG, "INICIO mmSocket.connect()_2");
					if (mmSocket == null)
						throw connectException;
					mmSocket.connect();
					Log.d(TAG, "FIN mmSocket.connect()_2");

				} catch (IOException e) {
					// After the second failure, the socket is closed when it exists, the spinner
					// is removed and the handler asks whether to open the configuration screen.
					try {
						if (mmSocket != null)
							mmSocket.close();
					} catch (IOException e2) {
					}
					Log.d(TAG, "RETURN!!!!");
					handler.sendEmptyMessage(DIALOGO_QUITAR_DIALOGO_IMPRESION); // Quitar dialogo de progreso
													// y agregar el de error.
					tituloError = "ERROR";
					textoError = "No se pudo conectar la impresora. \n1 Revise si su impresora y su dispositivo móvil están sincronizados. \n2 Revise si la aplicación está correctamente configurada. \n\n¿Desea configurar la aplicación ahora?";
					// The error fields were assigned just before this post, so the handler's
					// dialog shows them.
					handler.sendEmptyMessage(DIALOGO_CONFIGURAR_IMPRESORA); // Lanzar dialogo de
													// configurar impresora.

					return;
				}
			}

			// ConnectedThread is only used for its write method here; it is not started.
			ConnectedThread hiloconectado = new ConnectedThread(mmSocket);
			String datoImprimir = infoImprimir();
			// The ticket passes through ValidarCaracteres2 and is sent as bytes in the platform's
			// default charset.
			hiloconectado.write(A01_MainActivity.instance.ValidarCaracteres2(datoImprimir).getBytes());
			// Closes the socket and, after the pause in cancel, removes the spinner.
			cancel();

		}

		/* Cierra la conexión y quita el dialogo de impresión. */
		public void cancel() {
			try {
				Log.d(TAG, "INICIO mmSocket.close() en cancel()");
				// mmSocket is not null here, because run only reaches cancel after a connect has
				// succeeded.
				mmSocket.close();
				Log.d(TAG, "FIN mmSocket.close() en cancel()");
			} catch (IOException e) {
			}

			try {
				Log.e(TAG, "Esperando 6sg");
				// Keeps the spinner visible for six seconds after the socket is closed.
				Thread.sleep(6000);
			} catch (InterruptedException e) {

			}
			// Removes the spinner that run showed at the start.
			handler.sendEmptyMessage(DIALOGO_QUITAR_DIALOGO_IMPRESION);

		}
	}
	
	/**
	 * Sends the current order on its own thread and reports through the handler: 0 opens the
	 * progress dialog and -2 or -1 replaces it with a result dialog.
	 */
	private class EnviarPedidoThread extends Thread {
		
		EnviarPedidoThread() {
			// Uses the activity's TAG as the thread name.
			setName(TAG);
		}
		
		@Override
		public void run() {
			// Asks the UI thread to show the progress dialog before any database work starts.
			handler.sendEmptyMessage(0);
			VentasDbAdapter dbVentas = new VentasDbAdapter(instance);

			Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&Nov_pendiente "+internalStorage.getInfoCompartido(
					"gestion_ventas", "novedad_pendiente"));
			Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&id_cliente "+internalStorage.getInfoCompartido(
					"gestion_ventas", "id_cliente"));
            // Unless novedad_pendiente is exactly "S", the client row with id_cliente is updated
            // with value 1; id_cliente must parse as a long.
            if(!internalStorage.getInfoCompartido("gestion_ventas", "novedad_pendiente").equals("S")){
				dbVentas.open();
				dbVentas.updateClienteDisponible(Long.parseLong(internalStorage.getInfoCompartido("gestion_ventas", "id_cliente")), 1);		
				dbVentas.close();
            }


			try {
				// The try makes an empty productos skip the trim instead of ending the thread.
				if (productos.substring(productos.length() - 1,
						productos.length()).equals(":")) {
					productos = productos.substring(0, productos.length() - 1);
				}
			} catch (Exception e) {
			}

			String url = null;

			// Obtengo la fecha del pedido.
			String fecha = internalStorage.getInfoCompartido(
					"gestion_ventas", "fecha_pedido");
			fecha = fecha.replace(' ', '_');
			// The GPS is refreshed before its date and coordinates are read for the URL.
			A01_MainActivity.instance.gps.actualizar();

			String fechaGPS = "";

			// When the GPS has no date, fecha_gps is sent empty.
			if (A01_MainActivity.instance.gps.getFechaGPS() != null) {
				fechaGPS = Utilidades.getDate(A01_MainActivity.instance.gps
						.getFechaGPS());

			}
			String idCambio = "";
			// A non-empty id_pedido_cambio is sent as idPedido; both an empty value and "0" result
			// in an empty idPedido.
			if (internalStorage.getInfoCompartido("gestion_ventas",
					"id_pedido_cambio").length() > 0)
			{
				idCambio = internalStorage.getInfoCompartido(
						"gestion_ventas", "id_pedido_cambio");

			}
			if(idCambio.equals("0"))
				idCambio = "";
			
			


			// Changes the shared field so the amounts go out as whole numbers; for example,
			// 12500.5 becomes "12500", since DecimalFormat rounds half to even.
			numberFormat = new DecimalFormat("####");
			// The value of dia_ruta is appended directly after the cedula, with no separator.
			// Spaces in sucursal, fecha and fecha_gps are replaced by underscores, and productos
			// and the observations are inserted as they are.
			url = ip + descargas + "?opcion=" + "1111" +"&empresa=" + idEmpresa + "&cedula="
					+ cedula
					+ internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta")
					+ "&productos=" + productos + "&novedad="
					+ internalStorage.getInfoCompartido("gestion_ventas", "novedad_pedido")
					+ "&nit="
					+ internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")
					+ "&sucursal="
					+ internalStorage.getInfoCompartido("gestion_ventas", "sucursal_cliente")
							.replace(' ', '_') + "&subtotal="
					+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido("gestion_ventas", "subtotal")))
					+ "&total="
					+ numberFormat.format(Double.parseDouble(internalStorage.getInfoCompartido(
							"gestion_ventas", "total"))) + "&fecha="
					+ fecha.replace(' ', '_') + "&latitud="
					+ Double.toString(A01_MainActivity.instance.gps.getLatitud())
					+ "&longitud="
					+ Double.toString(A01_MainActivity.instance.gps.getLongitud())
					+ "&fecha_gps=" + fechaGPS.replace(' ', '_') + "&idPedido=" + idCambio 
					+ "&observaciones=" + A01_MainActivity.instance.OBSERVACIONES_PEDIDO;

			// The full URL is written to the log.
			Log.d(TAG, url);
			
			Cursor cursor = null;
			try {
				dbVentas.open();
				// Marks the stored order with id id_pedido as completo 1 and enviado 0.
				cursor = dbVentas.ejecutarQuerySelect("UPDATE pedidos SET completo = 1, enviado = 0 WHERE _id="+ internalStorage.getInfoCompartido("gestion_ventas", "id_pedido"));
				dbVentas.close();
			} finally {
				cursor.close();
			}
			
			
			cursor = null;
			try {
				dbVentas.open();
				// Stores the order's observations, with single quotes doubled so the text stays
				// inside the SQL literal.
				cursor = dbVentas.ejecutarQuerySelect("UPDATE pedidos SET observaciones = '"+ String.valueOf(A01_MainActivity.instance.OBSERVACIONES_PEDIDO).replace("'", "''")+"' WHERE _id="+ internalStorage.getInfoCompartido("gestion_ventas", "id_pedido"));
				dbVentas.close();
			} finally {
				cursor.close();
			}

				// respuesta is set to "-2", so the handler receives -2: it dismisses the progress
				// dialog and shows the "Pedido Creado" dialog.
				String respuesta = "-2";
				if ((respuesta.equals("-2"))) {
					handler.sendEmptyMessage(-2);
				} else if (!respuesta.equals("+1")) {
					handler.sendEmptyMessage(-1);
				}

		}
	}
	
	/**
	 * Builds and shows a simple alert; its "Aceptar" button has an empty listener, so pressing it
	 * only closes the dialog.
	 */
	private void SetMessage(String title, String msg) {
		Log.d("A23_TotalPedido","ingresa el tab cuando para mensajes");
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);

		alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertDialog.show();
	}
}
