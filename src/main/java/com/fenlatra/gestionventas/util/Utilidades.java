package com.fenlatra.gestionventas.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utilidades {

	public static String TAG = "Utilidades";

	/**
	 * Uses a fixed UTC-5 offset with no daylight saving. The result is "yyyy-MM-dd HH:mm:ss",
	 * zero-padded, so 9 h 5 min 3 s gives "09:05:03".
	 */
	public static String getDate() {
		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar fecha = Calendar.getInstance(tz);
		Date d = new Date();
		fecha.setTime(d);
		int y = fecha.get(Calendar.YEAR);
		// Calendar months start at zero.
		int m = fecha.get(Calendar.MONTH) + 1;
		int da = fecha.get(Calendar.DATE);
		int h = fecha.get(Calendar.HOUR_OF_DAY);
		int mi = fecha.get(Calendar.MINUTE);
		int s = fecha.get(Calendar.SECOND);
		String t = "" + y + "-" + (m < 10 ? "0" : "") + m + "-" + (da < 10 ? "0" : "") + da + " "
				+ (h < 10 ? "0" : "") + h + ":" + (mi < 10 ? "0" : "") + mi + ":" + (s < 10 ? "0" : "") + s;
		return t;
	}

	/**
	 * Day of month in UTC-5, not padded: the seventh gives "7".
	 */
	public static String getDia() {
		String t;
		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar fecha = Calendar.getInstance(tz);
		Date d = new Date();
		fecha.setTime(d);
		int da = fecha.get(Calendar.DATE);

		t = Integer.toString(da);

		return t;
	}

	/**
	 * Same format as getDate() for a given instant; null gives an empty string.
	 */
	public static String getDate(Date fecha1) {
		String t = "";
		if (fecha1 != null) {
			TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
			Calendar fecha = Calendar.getInstance(tz);
			fecha.setTime(fecha1);
			int y = fecha.get(Calendar.YEAR);
			int m = fecha.get(Calendar.MONTH) + 1;
			int da = fecha.get(Calendar.DATE);
			int h = fecha.get(Calendar.HOUR_OF_DAY);
			int mi = fecha.get(Calendar.MINUTE);
			int s = fecha.get(Calendar.SECOND);
			t = "" + y + "-" + (m < 10 ? "0" : "") + m + "-" + (da < 10 ? "0" : "") + da + " "
					+ (h < 10 ? "0" : "") + h + ":" + (mi < 10 ? "0" : "") + mi + ":" + (s < 10 ? "0" : "") + s;
		}
		return t;
	}

	/**
	 * Scales, rounds half up, then scales back: 3.14159 with 2 places gives 314.159, then 314,
	 * then 3.14.
	 */
	public final static double roundDouble(double d, int places) {

		return Math.round(Math.pow(10, places) * d) / Math.pow(10, places);

	}

	// This method is used to check internet connection
	public static boolean isInternetConnectionAvaible(Context app) {
		boolean state = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// All three checks must pass; a missing active network counts as no connection.
		if (connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isAvailable()
				&& connectivityManager.getActiveNetworkInfo().isConnected()) {
			state = true;
		} else {
			Log.v(TAG, "Internet Connection Not Present");
			state = false;
		}
		return state;
	}

	/**
	 * Looks up clsName + "Extended" as a fully qualified name; pkgName is only logged. Returns
	 * null when no such class exists.
	 */
	public static Class<?> getExtendedClass(Context context, String clsName) {

		// Obtener el paquete de la aplicacion
		String pkgName = context.getPackageName();
		Log.d(TAG, "pkgName: " + pkgName);

		// Establecer el nombre de la clase extendida
		String extClassName = clsName + "Extended";
		Log.d(TAG, "extClassName: " + extClassName);

		// Obtener la clase extendida
		Class<?> c = null;
		try {
			c = Class.forName(extClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Retornar la clase extendida
		return c;
	}

	/**
	 * When an Extended class exists, returns a new Intent aimed at it with only the extras copied;
	 * action, data and flags are not carried over. Otherwise returns the same intent. The intent
	 * must name an explicit component.
	 */
	public static Intent getExtendedIntent(Context context, Intent intent) {

		Log.i(TAG, "Contexto " + context + " Intent " + intent);

		// Inicializar el intent a devolver
		Intent eIntent = intent;

		// Obtener el nombre de la clase destino del intent original
		String className = eIntent.getComponent().getClassName();
		Log.d(TAG, "className: " + className);

		// Obtener la clase extendida
		Class<?> intentClass = getExtendedClass(context, className);
		Log.d(TAG, "intentClass: " + className);

		// Si la clase existe
		if (intentClass != null) {
			Log.d(TAG, "activityClass: " + intentClass.getClass().getName());
			// Esto es para recuperar variables enviadas por Intent
			Bundle extras = eIntent.getExtras();
			// Crear el intent a devolver, la clase extendida sera la destino
			eIntent = new Intent(context, intentClass);
			// Crear nuevamente las variables enviadas por Intent
			if (extras != null) {
				eIntent.putExtras(extras);
			}
		}

		// Retornar el nuevo Intent
		return eIntent;
	}
}
