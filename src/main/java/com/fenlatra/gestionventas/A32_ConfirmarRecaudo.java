package com.fenlatra.gestionventas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;
import com.fenlatra.gestionventas.util.Utilidades;

/**
 * Confirmation screen for a payment collection. On confirm, a background thread records the
 * recaudo from the client's selected invoices (estado = 1), deletes those invoices and advances
 * the consecutivo counter.
 */
public class A32_ConfirmarRecaudo extends Activity implements View.OnClickListener {

	// //////////////////////////////////////////////////////////////
	// //// CONSTANTES
	// //////////////////////////////////////////////////////////////

	private static final int DIALOGO_ERROR1 = 1;
	private static final int DIALOGO_OK = 2;
	private static final int DIALOGO_PROGRESS = 3;
	
	private static String TAG = "A32_ConfirmarRecaudo";

	// //////////////////////////////////////////////////////////////
	// //// Variables globales
	// //////////////////////////////////////////////////////////////

	private String tituloError, textoError, facturas;
	private VentasDbAdapter dbVentas;
	private Cursor cFacturas;
	private EnvioThread envioThread;
	private TextView txvMensajeFinal;
	private ImageButton btnEnviar, btnAtras;

	// //////////////////////////////////////////////////////////////
	// //// Componentes
	// //////////////////////////////////////////////////////////////

	protected Context context;
	public InternalStorage internalStorage;// memoria interna
	private ProgressDialog progressDialog;// dialogo de envio de datos
	private AlertDialog dialog;// dialogo con respuesta obtenida

	// //////////////////////////////////////////////////////////////
	// //// Eventos
	// //////////////////////////////////////////////////////////////

	// Manejador de mensajes del hilo de envio
	final Handler handler = new Handler() {

		// Runs on the main thread, where dialogs must be shown. The worker posts 0 (start), 1
		// (stored) or -1 (more than 50 invoices).
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// si termina proceso de envio
			case 1:
				// removeDialog drops the cached dialog, so the next showDialog builds a fresh one
				// through onCreateDialog.
				dismissDialog(DIALOGO_PROGRESS);
				removeDialog(DIALOGO_PROGRESS);
				showDialog(DIALOGO_OK);

				break;
			case -1:
				dismissDialog(DIALOGO_PROGRESS);
				removeDialog(DIALOGO_PROGRESS);
				// The refused send has ended, so the user may confirm again.
				envioThread = null;
				// Title and text must be set before showDialog, since onCreateDialog reads them
				// when building the error dialog.
				tituloError = "ERROR";
				textoError = "Recaudo no registrado. M\u00e1ximo n\u00famero de registros 50.";
				showDialog(DIALOGO_ERROR1);
				break;
			case 0:
				showDialog(DIALOGO_PROGRESS);
				break;
			}
		}
	};

	// hilo de envio de invormacion
	private class EnvioThread extends Thread {

		EnvioThread() {
			setName("A32ConfirmarRecaudo");
		}

		@Override
		public void run() {
			String id_factura;
			String fecharecaudo;
			String url = "";
			int numrecaudo = 0;
			String tipo;
			float valorpagar, valorfactura;

			// Queued first, so the spinner is shown before the 1 or -1 message dismisses it; the
			// handler processes messages in order.
			handler.sendEmptyMessage(0);

			dbVentas.open();
			cFacturas = dbVentas
					.ejecutarQuerySelect("SELECT * FROM cartera WHERE nit ="
							+ DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido(
									"gestion_ventas", "nit_cliente"))
							+ "\t\tAND estado = 1");

			dbVentas.close();

			facturas = "";

			// At most 50 invoices per recaudo. With more, nothing is stored or deleted and only
			// the error is shown.
			if (cFacturas.getCount() <= 50) {

				dbVentas.open();
				// Marks the selected invoices as processed only after the size check, so a refused
				// recaudo leaves them unmarked.
				dbVentas.ejecutarQuerySelect("UPDATE cartera SET procesado = 1 WHERE nit ="
						+ DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas",
								"nit_cliente")) + "\t   AND estado = 1");
				dbVentas.close();

				// Spaces become underscores because the date also goes into the query string
				// below.
				fecharecaudo = Utilidades.getDate().replace(' ', '_');

				// With no selected invoices the loop is skipped, and the recaudo is still stored
				// with an empty facturas list.
				if (cFacturas.moveToFirst()) {
					do {
						numrecaudo++;

						// obtener nrofactura
						id_factura = cFacturas.getString(cFacturas
								.getColumnIndexOrThrow("factura"));

						// obtener valor a pagar de la fat
						valorpagar = cFacturas.getFloat(cFacturas
								.getColumnIndexOrThrow("valorpagar"));

						valorfactura = cFacturas.getFloat(cFacturas
								.getColumnIndexOrThrow("valor"));

						// estado de factura incompleto si es total es
						// completo

						if ((valorpagar - valorfactura) == 0) {
							tipo = "0";
						} else {
							tipo = "1";
						}

						// Each entry is prepended and ends with ':', so the last row comes first.
						// Two rows give "nit,F2,300.0,2,1:nit,F1,1000.0,1,0:", since floats print
						// with ".0".
						facturas = internalStorage.getInfoCompartido(
								"gestion_ventas", "nit_cliente")
								+ ","
								+ id_factura
								+ ","
								+ valorpagar
								+ "," + numrecaudo + "," + tipo + ":" + facturas;

					} while (cFacturas.moveToNext());
				}

				// Index 9 is the total, also shown in the confirmation text. Indexes 0 to 8 are
				// the payment parts, in the same order as the query parameters below.
				dbVentas.open();
				// guarda datos del recaudo
				dbVentas.createRecaudo(internalStorage.getInfoCompartido(
						"gestion_ventas", "id_empresa"),
						internalStorage.getInfoCompartido("gestion_ventas",
								"cedula_vendedor"),
						internalStorage.getInfoCompartido("gestion_ventas",
								"nit_cliente"),
						internalStorage.getInfoCompartido("gestion_ventas",
								"sucursal_cliente"), fecharecaudo,
						String.valueOf(internalStorage.getInfoCompartido(
								"gestion_ventas", "consecutivo")),
						A01_MainActivity.instance.DetallesRecaudo[9],
						// efectivo
						A01_MainActivity.instance.DetallesRecaudo[0],
						// cheque
						A01_MainActivity.instance.DetallesRecaudo[1],
						// ncheque
						A01_MainActivity.instance.DetallesRecaudo[2],
						// bcheque
						A01_MainActivity.instance.DetallesRecaudo[3],
						// valor
						// consignacion
						A01_MainActivity.instance.DetallesRecaudo[4],
						// ncunsignacion
						A01_MainActivity.instance.DetallesRecaudo[5],
						// bconsignacion
						A01_MainActivity.instance.DetallesRecaudo[6],
						// bonos big
						A01_MainActivity.instance.DetallesRecaudo[7],
						// sodexo
						A01_MainActivity.instance.DetallesRecaudo[8],
						facturas, // facturas: (nit),(id_factura),(valor),(numrecaudo),(tipo):
						0); // estado

				dbVentas.close();

				dbVentas.open();
				// Deleted only after createRecaudo, so the invoices leave the local cartera once
				// the stored recaudo holds them.
				dbVentas.ejecutarQuerySelect("DELETE FROM cartera WHERE nit ="
						+ DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas",
								"nit_cliente"))
						+ "\t   AND estado = 1");
				dbVentas.close();

				Log.d(TAG, "/////////facturas:"+facturas);

				// Spaces in sucursal become underscores, the same as in fecha.
				url = A01_MainActivity.instance.IP
						+ A01_MainActivity.instance.DESCARGAS
						+ "?opcion=20"
						+ "&empresa="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"id_empresa")
						+ "&cedula="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"cedula_vendedor")
						+ "&nit="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"nit_cliente")
						+ "&sucursal="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"sucursal_cliente").replace(' ', '_')
						+ "&fecha=" + fecharecaudo + "&consecutivo="
						+ internalStorage.getInfoCompartido("gestion_ventas", "consecutivo")
						+ "&trecaudo="
						+ A01_MainActivity.instance.DetallesRecaudo[9]
						+ "&vefectivo="
						+ A01_MainActivity.instance.DetallesRecaudo[0]
						+ "&vcheque="
						+ A01_MainActivity.instance.DetallesRecaudo[1]
						+ "&ncheque="
						+ A01_MainActivity.instance.DetallesRecaudo[2]
						+ "&bcheque="
						+ A01_MainActivity.instance.DetallesRecaudo[3]
						+ "&vconsignacion="
						+ A01_MainActivity.instance.DetallesRecaudo[4]
						+ "&nconsignacion="
						+ A01_MainActivity.instance.DetallesRecaudo[5]
						+ "&bconsignacion="
						+ A01_MainActivity.instance.DetallesRecaudo[6]
						+ "&bonosbig="
						+ A01_MainActivity.instance.DetallesRecaudo[7]
						+ "&bonossodexo="
						+ A01_MainActivity.instance.DetallesRecaudo[8]
						+ "&facturas=" + facturas;
				Log.d(TAG, url);

				// Se reinicia la informacion del recaudo
				A01_MainActivity.instance.InicioRecaudo();

				// The counter is stored back as a whole number: "7" becomes "8". A non-numeric
				// value throws NumberFormatException.
				internalStorage.setInfoCompartido(
						"gestion_ventas",
						"consecutivo",
						String.valueOf(Long.parseLong(internalStorage
								.getInfoCompartido("gestion_ventas",
										"consecutivo")) + 1));

				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(-1);
			}
			cFacturas.close();
		}

	}

	// Evento onCreate de la aplicacion
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.p32_confirmar_recaudo);
		
		// asigna el elemento de la base de datos
		dbVentas = new VentasDbAdapter(this);
		
		// asigna el contexto
		context = this;
		// asigna la memoria interna
		internalStorage = new InternalStorage(context);
		
		// muestra el mensaje de confirmacion del recaudo
		String texto = "<font color='#000000'>Si desea confirmar recaudo para el cliente <b>"
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"razon_social")
				+ "</b> con NIT <b>"
				+ internalStorage.getInfoCompartido("gestion_ventas",
						"nit_cliente")
				+ "</b> por valor de $<b>"
				+ A01_MainActivity.instance.DetallesRecaudo[9]
				+ "</b> presione <b>Confirmar Recaudo</b>.</font>";

		txvMensajeFinal = (TextView) findViewById(R.id.p32_MensajeFinal);
		txvMensajeFinal.setText(Html.fromHtml(texto));

		// asigna evento a boton confirmar recaudo
		btnEnviar = (ImageButton) findViewById(R.id.p32_btn_confirmar);
		btnEnviar.setOnClickListener(this);

		// asigna evento a boton atras
		btnAtras = (ImageButton) findViewById(R.id.p32_btn_atras);
		btnAtras.setOnClickListener(this);

		validarHilos();
	}

	// metodo para crear dialogos
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// dialogo de envio de informacion
		case DIALOGO_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Enviando informaci\u00f3n. Por favor espere...");
			// Not cancelable, so the spinner stays until the worker's result message dismisses it.
			progressDialog.setCancelable(false);
			return progressDialog;

		// dialogo de infromacion a usuario
		case DIALOGO_OK:

			AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
			alertDialog2.setTitle("OK");

			alertDialog2.setMessage("Recaudo Creado.");

			// Setting OK Button
			alertDialog2.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dismissDialog(DIALOGO_OK);
							removeDialog(DIALOGO_OK);
							finish();
							// Each of these static instances must be set, meaning those screens
							// were opened in this process, or this throws NullPointerException.
							A31_TipoRecaudo.instance.finish();
							A30_ListaExpFacturas.instance.finish();
							A20_ListaClientes.instance.finish();
						}
					});
			alertDialog2.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					// Acciones segun la tecla capturada
					switch (keyCode) {
					// Tecla re pag: se cierra la actividad
					case KeyEvent.KEYCODE_PAGE_UP:

						// onKey is called for both key down and key up. Acting only on ACTION_DOWN
						// runs the close once.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {

							dismissDialog(DIALOGO_OK);
							removeDialog(DIALOGO_OK);
							finish();
							A31_TipoRecaudo.instance.finish();
							A30_ListaExpFacturas.instance.finish();
							A20_ListaClientes.instance.finish();
						}

						break;
					}
					return false;
				}
			});

			dialog = alertDialog2.create();

			return dialog;

		// dialogo de error de aplicacion
		case DIALOGO_ERROR1:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(tituloError);

			alertDialog.setMessage(textoError);

			// Setting OK Button
			alertDialog.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dismissDialog(DIALOGO_ERROR1);
							removeDialog(DIALOGO_ERROR1);
						}
					});

			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					// Acciones segun la tecla capturada
					switch (keyCode) {
					// Tecla re pag: se cierra el dialogo
					case KeyEvent.KEYCODE_PAGE_UP:

						if (event.getAction() == KeyEvent.ACTION_DOWN) {

							dismissDialog(DIALOGO_ERROR1);
							removeDialog(DIALOGO_ERROR1);
						}

						break;
					}
					return false;
				}
			});

			dialog = alertDialog.create();
			return dialog;

		}
		return null;
	}

	// evento con las teclas presionadas
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rta = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_PAGE_UP:

			// Page-up starts the same send as the Confirmar Recaudo button, and only when none is
			// under way.
			if (envioThread == null) {
				envioThread = new EnvioThread();
				envioThread.start();
			}
			
			rta = true;
			break;

		// Otros : segun el procedimiento por defecto
		default:

			rta = super.onKeyDown(keyCode, event);
			break;
		}

		return rta;

	}

	@Override
	public void onClick(View v) {
		if (v.equals(btnEnviar)) {

			// thread que guarda el nuevo recaudo con los datos de pago y de
			// las facturas; a second press while it runs starts no other
			if (envioThread == null) {
				envioThread = new EnvioThread();
				envioThread.start();
			}

		} else if (v.equals(btnAtras)) {
			finish();
		}
	}

	// Valida si los hilos de GPS y Envio de Datos estan activos
	public void validarHilos() {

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

	/**
	 * A fresh adapter on each resume, and validarHilos restarts the helper threads if they are
	 * missing.
	 */
	@Override
	protected void onResume() {
		Log.d("onResume", "3");
		dbVentas = new VentasDbAdapter(this);
		validarHilos();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.d("onResume", "3");
		dbVentas = new VentasDbAdapter(this);
		validarHilos();
		super.onRestart();
	}
}
