/*
 * Shows a Google map with one marker per route point downloaded from the sales server. onCreate
 * asks for the map asynchronously and builds a location client, which onStart connects and onStop
 * disconnects. Once the map is ready, EstablecerPuntos downloads the points in the background and
 * posts status codes to the handler, which shows or closes the progress and error dialogs. The
 * response is then read as '&'-separated records of ';'-separated fields, each record becomes a
 * marker, and the camera flies to the last marker. The static instance is shared with code that
 * needs the running activity.
 */
package com.fenlatra.gestionventas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import com.fenlatra.gestionventas.util.Conexion;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;
import com.fenlatra.gestionventas.util.StringVector;
import com.fenlatra.gestionventas.util.Utilidades;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Vector;

public class A07_Mapa extends Activity implements OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,ActivityCompat.OnRequestPermissionsResultCallback,GoogleMap.OnMarkerClickListener {

	/**
	 * Dialog ids passed to showDialog, dismissDialog and removeDialog; onCreateDialog builds the
	 * matching dialog for each.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private static final int DIALOGO_ERROR1 = 1;
	private ProgressDialog progressDialog;
	private AlertDialog dialogErrores;
	/**
	 * onCreateDialog reads tituloError and textoError when it builds DIALOGO_ERROR1, so they must
	 * be set before showDialog; ruta holds the trimmed server response.
	 */
	private String tituloError, textoError, ruta;

	private GoogleMap sMap;
	/**
	 * Reassigned in onCreate, onResume and onRestart; onCreateDialog uses it as the progress
	 * dialog's context.
	 */
	public static A07_Mapa instance;
	protected Context context;
	public InternalStorage internalStorage;

	private final String TAG = "A07_Mapa";
	/**
	 * Written by doInBackground and read by onPostExecute, which runs after it.
	 */
	private Vector<String> vRutas;

//---------------------------------- Gestion de inicio de Gooble Map -----------------------------

	protected GoogleApiClient mGoogleApiClient;
	protected Location mLastLocation;


	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapa);
		instance = this;
		context = this;
		internalStorage = new InternalStorage(context);
		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady is called later with the map, and it starts the download, so markers are only
		// requested once a map exists.
		mapFragment.getMapAsync(this);
		// The client is only built here; onStart, which runs after onCreate, connects it.
		buildGoogleApiClient();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int codigo, KeyEvent evento) {

		Log.d(TAG, "1");
		switch (codigo) {

		// PAGE_UP closes the screen here and in the error dialog.
		case KeyEvent.KEYCODE_PAGE_UP:
			finish();
			return true;
		default:
			return super.onKeyDown(codigo, evento);
		}

	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d(TAG, "2");
		Dialog dialog = null;
		AlertDialog.Builder alertDialog;
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(instance);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Conectando con el servidor...");
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case DIALOGO_ERROR1:
			alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(tituloError);
			alertDialog.setMessage(textoError);
			// removeDialog after dismissing drops the cached dialog, so a later showDialog
			// rebuilds it with the current title and text instead of reusing the old ones.
			alertDialog.setNeutralButton("OK",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(DIALOGO_ERROR1);
							removeDialog(DIALOGO_ERROR1);
							finish();
						}
					});
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							dismissDialog(DIALOGO_ERROR1);
							removeDialog(DIALOGO_ERROR1);
							finish();
						}
					}
					// Returning false leaves the key for the dialog's normal handling even after
					// finish was called.
					return false;
				}
			});
			dialogErrores = alertDialog.create();
			dialog = dialogErrores;
			break;
		}
		return dialog;
	}

	/**
	 * Runs messages on the thread that built the activity, so doInBackground can ask for dialogs
	 * through it. Codes: 0 opens the spinner, -2 and -1 replace it with an error dialog whose OK
	 * closes the screen, 1 only closes the spinner.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				showDialog(PROGRESS_DIALOG);
				break;
			case -2:
				dismissDialog(PROGRESS_DIALOG);
				removeDialog(PROGRESS_DIALOG);
				tituloError = "ERROR en conexión";
				textoError = "No es posible conectar con servidor.";
				showDialog(DIALOGO_ERROR1);
				break;
			case -1:
				dismissDialog(PROGRESS_DIALOG);
				removeDialog(PROGRESS_DIALOG);
				tituloError = "ERROR";
				textoError = "No hay información de rutas.";
				showDialog(DIALOGO_ERROR1);
				break;
			case 1:
				dismissDialog(PROGRESS_DIALOG);
				removeDialog(PROGRESS_DIALOG);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Creates the GPS service and the data-sending thread on A01_MainActivity.instance if either
	 * is missing; that instance must already exist. The thread is started only when it is newly
	 * created here.
	 */
	public void validarHilos() {
		// Servicio GPS
		if (A01_MainActivity.instance.gps == null) {
			A01_MainActivity.instance.gps = new GPS(this);
		}
		if (A01_MainActivity.instance.hiloEnviarDatos == null) {
			A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(
					this);
			A01_MainActivity.instance.hiloEnviarDatos.start();
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Sobre escribir el método onResume
	@Override
	protected void onResume() {
		Log.d("onResume", "3");
		validarHilos();
		instance = this;
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.d("onResume", "3");
		validarHilos();
		instance = this;
		super.onRestart();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

			finish();

	}



		/**
		 * Building the GoogleApi client
		 * */
		protected synchronized void buildGoogleApiClient() {
			// The activity itself receives the connection callbacks; only the LocationServices API
			// is added.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}


		@Override
		protected void onStart() {
			super.onStart();
			mGoogleApiClient.connect();
		}

		@Override
		protected void onStop() {
			super.onStop();
			// Disconnect is only called on a connected client.
			if (mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
		}

		/**
		 * Google api callback methods
		 */
		@Override
		public void onConnected(Bundle connectionHint) {

			// Once connected with google api, get the location
			mLastLocation = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);

			// With no recent fix only a toast is shown; the markers come from the server, not from
			// this location.
			if (mLastLocation == null) {
				Toast.makeText(this,"Localización no detectada",Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
					+ result.getErrorCode());
		}

		@Override
		public void onConnectionSuspended(int cause) {

			Log.i(TAG, "Connection suspended");
			// A suspended connection is reconnected at once.
			mGoogleApiClient.connect();

		}

		@Override
		public void onMapReady(GoogleMap googleMap) {
			Log.i(TAG, "Ejecución de onMapReady ");
			// sMap is stored before the download starts, so onPostExecute can add markers to it.
			sMap = googleMap;
			sMap.getUiSettings().setZoomControlsEnabled(true);

			new EstablecerPuntos().execute();

		}

		/**
		 * When the map is not ready the CameraUpdateFactory cannot be used. This
		 * should be call on all entry points that call methods on the Google
		 * Maps API.
		 */
		private boolean checkReady() {
			// Entry points that move the camera call this first, since the camera can't be changed
			// before onMapReady.
			if (sMap == null) {
				Toast.makeText(this, "El mapa aun no esta listo",
						Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		public void onGoToUbicacion(CameraPosition position) {
			Log.i(TAG, "onGoToUbicacion");
			if (!checkReady()) {
				return;
			}
			CameraUpdate ubicacion = CameraUpdateFactory
					.newCameraPosition(position);
			changeCamera(ubicacion);
		}

		private void changeCamera(CameraUpdate update) {
			changeCamera(update, null);
		}

		private void changeCamera(CameraUpdate update,
				GoogleMap.CancelableCallback callback) {
			// 2500 ms animation; Math.max keeps the duration at least 1 ms.
			int duration = 2500;
			sMap.animateCamera(update, Math.max(duration, 1), callback);
			sMap.getUiSettings().setMapToolbarEnabled(true);
		}

	//------------------------- Fin Inicializar Mapa--------------------------------------

	private class EstablecerPuntos extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... param) {

			 String fecha = Utilidades.getDate();
			 // Any space, such as one between date and time, becomes '_' so the value can go in
			 // the query string unencoded.
			 fecha=fecha.replace(' ', '_');

			// Message 0 opens the spinner before the blocking request.
			handler.sendEmptyMessage(0);
            // Request option 23, with the company id and seller id read from the "gestion_ventas"
            // shared storage and the current date.
            String url=A01_MainActivity.instance.IP
					+ A01_MainActivity.instance.DESCARGAS
					+ "?opcion=23"
					+ "&empresa=" + internalStorage.getInfoCompartido("gestion_ventas", "id_empresa")
					+ "&cedula=" + internalStorage.getInfoCompartido("gestion_ventas", "cedula_vendedor")
					+ "&fecha=" + fecha;
			Log.d(TAG,url);
			Conexion con = new Conexion();
			// trim lets the "-2" and "-1" comparisons match even when the reply has surrounding
			// whitespace.
			ruta = con.get(
					url)
					.trim();

			Log.d(TAG,"respuesta:" + ruta);
			textoError = "";
			tituloError = "";
			// After posting an error code the method still goes on and builds vRutas from the same
			// response text.
			if (ruta.equals("-2")) {

				handler.sendEmptyMessage(-2);

			} else if (ruta.equals("-1")) {

				handler.sendEmptyMessage(-1);

			}

			vRutas = new StringVector(ruta,'&');

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(String result) {

			Log.d(TAG,"Establecer puntos");

			Double lat = 0.0;
			Double lng = 0.0;
			Marker  ubicacion=null;

			// The loop ends at size - 2, so the last element is never made into a marker; with 3
			// elements, i takes 0 and 1.
			for (int i = 0; i <= vRutas.size() - 2; i++) {

				StringVector detalleRuta =
						new StringVector( vRutas.elementAt(i).toString(), ';');

				// Field order per record: 0 latitude, 1 longitude, 2 location, 3 client, 4
				// contact, 5 date, 6 seller, so each record needs at least seven fields. A
				// non-numeric coordinate throws NumberFormatException here, outside the try below.
				lat = Double.parseDouble(detalleRuta.elementAt(0).toString());
				lng = Double.parseDouble(detalleRuta.elementAt(1).toString());

				LatLng ciudad = new LatLng(lat, lng);

				String cliente = detalleRuta.elementAt(3).toString();
				String localizacion = detalleRuta.elementAt(2).toString();
				String contacto = detalleRuta.elementAt(4).toString();
				String vendedor = detalleRuta.elementAt(6).toString();
				String fecha = detalleRuta.elementAt(5).toString();

				// ubicacion ends up holding the last marker added, which becomes the camera
				// target.
				ubicacion=sMap.addMarker(new MarkerOptions().position(ciudad)
						.title("Cliente: " + cliente)
						.snippet(
								"Localización: " + localizacion + "\n"
										+ "Contacto: " + contacto + "\n"
										+ "Vendedor: " + vendedor + "\n"
										+ "Fecha: " + fecha + "\n"));
									
				}

			try {

			    // Flies to the last marker at zoom 15.5, bearing 300 and tilt 50; if no marker was
			    // added, ubicacion is still null and the exception lands in the catch.
			    if (vRutas.size()>0)  {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(ubicacion.getPosition())
                            .zoom(15.5f)
                            .bearing(300)
                            .tilt(50)
                            .build();
                    onGoToUbicacion(cameraPosition);
                }

				// The catch also covers this dismissal, so any failure here or in the camera move
				// is only logged as missing information.
				dismissDialog(PROGRESS_DIALOG);
			} catch (Exception e) {

				Log.i(TAG, "No hay información disponible");

			}

		}

	}

	}
