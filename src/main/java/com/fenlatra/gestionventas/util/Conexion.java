package com.fenlatra.gestionventas.util;

import android.util.Log;

import com.fenlatra.gestionventas.A01_MainActivity;
import com.fenlatra.gestionventas.A11_ListaDispositivos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * get sends a request over Bluetooth when IDseleccionR is 1 and over HTTP otherwise. Both paths
 * report a failure as "-2".
 */
public class Conexion implements Runnable {

	private static String TAG = "ConexionBT";
	private String urlw;
	private String nombreFotow;
	private byte[] Bytesfoto;
	private static boolean enviando = false;
	private String tipoconexionB;

	/**
	 * Metodo para realizar la conexion por Bluetooth o HTTP segun la
	 * seleccion de la aplicacion.
	 * 
	 * @param serverUrl
	 *            Url para conectar
	 * 
	 * @return Respuesta del servidor
	 */
	public String get(String serverUrl) {
		String r = "n";
		if (A01_MainActivity.instance.IDseleccionR == 1) {
			Log.e(TAG, "Se realizara conexion Bluetooth");
			boolean bandera = true;
			while (bandera) {
				// SemaforoB works as a shared busy flag: 0 is free and 1 is in use. tomarSemaforo
				// checks and takes it in one step; while it is 1, the loop waits 1 s and checks again.
				if (tomarSemaforo()) {
					tipoconexionB = "get";
					r = run2(serverUrl, "", null);
					// "-400" from the socket means the request failed. It is retried once, and a
					// second "-400" becomes "-2", the same code an HTTP failure returns.
					if (r.equals("-400")) {
						Log.e(TAG,
								"Error en la conexion se intentara una vez mas");
						tipoconexionB = "get";
						r = run2(serverUrl, "", null);
						if (r.equals("-400")) {
							r = "-2";
						}
					}
					A01_MainActivity.instance.SemaforoB = 0;
					bandera = false;
				} else {
					Log.e(TAG,
							"Semaforo en 1 esperara un 1sg.... Bluetooth get");
					// An interrupt is logged and the loop keeps waiting.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e(TAG, "Error en el Hilo de Espera de Conexion Bluetooth");
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.e(TAG, "Se realizara conexion HTTP");
			r = getHttp(serverUrl);
		}
		return r;
	}

	/** Sets SemaforoB to 1 and returns true if it was 0; one thread at a time checks it. */
	private static synchronized boolean tomarSemaforo() {
		if (A01_MainActivity.instance.SemaforoB == 0) {
			A01_MainActivity.instance.SemaforoB = 1;
			return true;
		}
		return false;
	}

	/**
	 * Metodo para conectarse al servidor por medio de una httpconnection
	 * (WIFI-GPRS)
	 * 
	 * @param serverUrl
	 *            Url para conectar
	 * @return respuesta del servidor
	 */
	private String getHttp(String serverUrl) {
		String respuesta = "";
		BufferedReader lector = null;
		try {
			// Configura parametros de conexion
			HttpParams httpParameters = new BasicHttpParams();
			// Only the connect timeout (30 000 ms) is set here.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpClient client = new DefaultHttpClient(httpParameters);

			// Genera la consulta
			HttpGet request = new HttpGet();
			request.setURI(new URI(serverUrl));

			// Genera la respuesta
			HttpResponse entrada = client.execute(request);
			// The body is decoded as ISO-8859-1 whatever charset the response declares.
			lector = new BufferedReader(new InputStreamReader(entrada.getEntity().getContent(), "ISO-8859-1"));

			// Lee la respuesta
			StringBuffer sb = new StringBuffer("");
			String linea = "";
			String NL = System.getProperty("line.separator");
			// Every line ends with the platform separator, and the trim below drops the last one.
			while ((linea = lector.readLine()) != null) {
				sb.append(linea + NL);
			}
			lector.close();
			respuesta = sb.toString().trim();
		} catch (Exception e) {
			// Any failure here, such as a bad URI, a network error or a missing entity, is
			// reported as "-2".
			respuesta = "-2";
		} finally {
			if (lector != null) {
				try {
					lector.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return respuesta;
	}

	private String run2(String serverUrl, String nFoto, byte[] bFoto) {
		// Se logra la comunicacion de BT
		String r = "";
		urlw = serverUrl;
		nombreFotow = nFoto;
		Bytesfoto = bFoto;

		// tipoconexionB must be set before run2 or run is called. "foto" sends the photo, and any
		// other value sends a plain get.
		if (tipoconexionB.equals("foto")) {
			r = A11_ListaDispositivos.instance.SockW.FotoB(urlw, nombreFotow, Bytesfoto);
		} else {
			r = A11_ListaDispositivos.instance.SockW.getB(urlw);
		}
		return r;

	}

	@Override
	public void run() {
		// enviando is static and stays true while a run is in progress on any instance.
		enviando = true;
		Log.e(TAG, "enviando" + enviando);
		// Se logra la comunicacion de BT
		if (tipoconexionB.equals("foto")) {

			A11_ListaDispositivos.instance.SockW.FotoB(urlw, nombreFotow, Bytesfoto);
		} else {
			SocketBluetooth.instance.getB(urlw);
		}
		enviando = false;
		Log.e(TAG, "enviando" + enviando);
	}
}
