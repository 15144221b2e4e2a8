package com.fenlatra.gestionventas.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.fenlatra.gestionventas.A01_MainActivity;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;

import java.util.Vector;

/**
 * Downloads the cartera on a background thread, replaces the matching local rows and shows
 * progress through the handler.
 */
public class DescargarCartera {
	private static final int DIALOGO_ERROR1 = 0;

	private ProgressDialog dialogo;

	private Context context;
	private VentasDbAdapter dbVentas;
	public InternalStorage internalStorage;

	private String response = "";

	private final String TAG = "DescargarCartera";
	private String textoError;
	private AlertDialog dialogErrores;
	private String tituloError;
	private Vector<String> vCartera;
	private boolean descargaTotal = true;
	private int mostrarMsg;

	/**
	 * Manejador para recibir mensajes desde el hilo que permita actualizar la
	 * ventana.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// ProgressThread sends these codes: 0 show, 1 set max, 2 step, 3 done, 4 connection
			// error, -1 no data. They run on the looper of the thread that built this object, so
			// it must be created on the UI thread.
			switch (msg.what) {
			case 0:
				dialogo = new ProgressDialog(context);
				dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialogo.setMessage("Descargando cartera...");
				dialogo.setCancelable(false);
				dialogo.show();
				break;
			case 1: // Se establece el numero maximo de aumentos del progress bar
				// This matches the loop in ProgressThread, which stores elements 0 to size-2. For
				// example, 4 elements give a max of 3 and 3 increments, one less for each row skipped.
				dialogo.setMax(vCartera.size() - 1);
				break;
			case 2: // Se aumentan 1 del progress bar
				dialogo.incrementProgressBy(1);
				break;
			case 3: // Se cierra el progress bar
				dialogo.dismiss();
				// The success dialog is shown only when mMensaje was 1.
				if (mostrarMsg == 1) {
					tituloError = "Cartera descargada";
					textoError = "Cartera descargada.";
					mostrarDialog(DIALOGO_ERROR1);
				}
				break;
			case 4: // Se cierra el progress bar
				dialogo.dismiss();
				tituloError = "ERROR en conexión";
				textoError = "No es posible conectar con servidor. No se puede descargar cartera.";
				mostrarDialog(DIALOGO_ERROR1);
				break;
			case -1: // Se cierra el progress bar
				dialogo.dismiss();
				tituloError = "ERROR";
				textoError = "No hay información de cartera.";
				mostrarDialog(DIALOGO_ERROR1);
				break;
			}
		}
	};

	/**
	 * Metodo principal
	 * 
	 * @param mMensaje
	 *            1 para mostrar mensaje al terminar la descarga
	 * @param dTotal
	 *            true para descargar toda la cartera, false solo la del
	 *            cliente actual
	 */
	public void descargarCartera(int mMensaje, boolean dTotal) {
		// Both fields are assigned before the thread starts, so the thread sees them.
		descargaTotal = dTotal;
		mostrarMsg = mMensaje;
		ProgressThread progressThread = new ProgressThread();
		progressThread.start();
	}

	/**
	 * Metodo para mostrar los dialogos
	 * 
	 * @param id
	 *            Id del dialogo a mostrar
	 */
	private void mostrarDialog(int id) {
		AlertDialog.Builder alertDialog = null;
		switch (id) {
		case DIALOGO_ERROR1: // Se muestra el mensaje de validacion de datos
			alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(tituloError);
			alertDialog.setMessage(textoError);
			alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
						dialogErrores.dismiss();
					}
					return false; // Return true to prevent any other listeners/handlers from
					// handling this event
				}
			});

			dialogErrores = alertDialog.create();
			dialogErrores.show();
			break;
		}
	}

	/**
	 * Clase hilo para descargar cartera
	 */
	private class ProgressThread extends Thread {
		public ProgressThread() {
			setName("VENTASADR.DescargarCartera");
		}

		@Override
		public void run() {
			// Message 0 is queued first, so the dialog already exists when later messages dismiss
			// or update it.
			handler.sendEmptyMessage(0);

			String url = "";
			// opcion=5 asks for the whole route's cartera by empresa, cedula and dia. opcion=4
			// asks for one client by nit and sucursal, with spaces in sucursal turned into '_'.
			if (descargaTotal) {
				url = A01_MainActivity.instance.IP
						+ A01_MainActivity.instance.DESCARGAS
						+ "?opcion=5"
						+ "&empresa="
						+ internalStorage
								.getInfoCompartido("gestion_ventas", "id_empresa")
						+ "&cedula="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"cedula_vendedor")
						+ "&dia="
						+ internalStorage
								.getInfoCompartido("gestion_ventas", "dia_ruta");
			} else {
				url = A01_MainActivity.instance.IP
						+ A01_MainActivity.instance.DESCARGAS
						+ "?opcion=4"
						+ "&empresa="
						+ internalStorage
								.getInfoCompartido("gestion_ventas", "id_empresa")
						+ "&nit="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"nit_cliente")
						+ "&sucursal="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"sucursal_cliente").replace(' ', '_');
			}
			Log.d(TAG, "URL:" + url);
			Conexion con = new Conexion();

			response = con.get(url);
			response = response.trim();
			Log.d(TAG, "RESP:" + response + "-*-");
			// "-2" means the connection failed, and the local cartera is left untouched.
			if (response.equals("-2")) {
				handler.sendEmptyMessage(4);
			} else if (response.equals("-1")) { // No existe informacion
				if (descargaTotal) {
					dbVentas.open();
					dbVentas.limpiarTabla("cartera");
					dbVentas.close();
				} else {
					dbVentas.open();
					dbVentas.deleteCartera(internalStorage.getInfoCompartido(
							"gestion_ventas", "nit_cliente"), internalStorage
							.getInfoCompartido("gestion_ventas",
									"sucursal_cliente"));
					dbVentas.close();
				}
				handler.sendEmptyMessage(-1);
			} else {
				// The rows are replaced, not merged: old ones are deleted before any new one is
				// stored.
				if (descargaTotal) {
					dbVentas.open();
					dbVentas.limpiarTabla("cartera");
					dbVentas.close();
				} else {
					dbVentas.open();
					dbVentas.deleteCartera(internalStorage.getInfoCompartido(
							"gestion_ventas", "nit_cliente"), internalStorage
							.getInfoCompartido("gestion_ventas",
									"sucursal_cliente"));
					dbVentas.close();
				}
				int idEmpresa;
				String nit;
				String sucursal;
				String numfactura;
				String fechafactura;
				String fechavencimiento;
				int valorfactura;
				// Creación de vector de Cartera
				vCartera = new StringVector(response, '&');
				handler.sendEmptyMessage(1);
				// The last element, the text after the final '&', is not processed.
				for (int i = 0; i <= vCartera.size() - 2; i++) {
					// The fields are split by ';': 0 idEmpresa, 1 nit, 2 sucursal, 3 factura, 4
					// fecha factura, 5 vencimiento, 6 valor.
					StringVector detalleCartera = new StringVector(vCartera
							.elementAt(i).toString(), ';');
					// A row with fewer than seven fields is skipped.
					if (detalleCartera.size() < 7) {
						continue;
					}
					// Capturando informacion del vector
					nit = detalleCartera.elementAt(1).toString();
					sucursal = detalleCartera.elementAt(2).toString();
					numfactura = detalleCartera.elementAt(3).toString();
					fechafactura = detalleCartera.elementAt(4).toString();
					fechavencimiento = detalleCartera.elementAt(5).toString();
					Log.d(TAG, "idcliente:" + detalleCartera.elementAt(0) + " - nit:"
							+ nit.toString() + " - sucursal:"
							+ sucursal.toString() + " - factura:"
							+ numfactura.toString() + " - fechafactura:"
							+ fechafactura.toString() + " - fechavencimiento:"
							+ fechavencimiento.toString() + " - valor:"
							+ detalleCartera.elementAt(6).toString());
					// A row whose field 0 or 6 is not an integer, such as a decimal or an
					// oversized value, is skipped.
					try {
						idEmpresa = Integer.parseInt(detalleCartera.elementAt(0)
								.toString());
						valorfactura = Integer.parseInt(detalleCartera.elementAt(6)
								.toString());
					} catch (NumberFormatException e) {
						Log.e(TAG, "Fila de cartera no valida: " + vCartera.elementAt(i));
						continue;
					}
					// Guardando cartera en la Base de datos sqlite
					guardarCartera(idEmpresa, nit, sucursal, numfactura, fechafactura,
							fechavencimiento, valorfactura);
					handler.sendEmptyMessage(2); // Aumentar barra
				}
				handler.sendEmptyMessage(3); // Cerrar barra
			}
		}
	}

	/**
	 * Metodo para Guardar en la Base de datos de la tabla Cartera
	 * 
	 * @param idEmpresa
	 *            Id de la empresa de donde se encontro la factura
	 * @param nit
	 *            Nit del cliente la factura
	 * @param sucursal
	 *            Sucursal del cliente
	 * @param factura
	 *            Factura del cliente
	 * @param fechaFactura
	 *            Fecha de la factura
	 * @param fechaVencimiento
	 *            Fecha de vencimiento de la factura
	 * @param valor
	 *            Valor de la factura
	 */
	private void guardarCartera(int idEmpresa, String nit, String sucursal,
			String factura, String fechaFactura, String fechaVencimiento,
			int valor) {
		// The database is opened and closed once for every row stored.
		dbVentas.open();
		long id = dbVentas.createCartera(idEmpresa, nit, sucursal, factura,
				fechaFactura, fechaVencimiento, valor, 0, 0);
		dbVentas.close();
		if (id > 0) {
			Log.d(TAG, "Cartera ID:" + id);
		}
	}

	/**
	 * Constructor de la clase DescargarCartera
	 * 
	 * @param ctx
	 *            Contexto de la aplicacion
	 */
	public DescargarCartera(Context ctx) {
		context = ctx;
		dbVentas = new VentasDbAdapter(context);
		internalStorage = new InternalStorage(context);
	}
}
