/*
 * Wraps Android SharedPreferences to store and read string values by file name and key, opening
 * the named file in MODE_PRIVATE on every call. The getters differ only in what they return for a
 * missing key: "NoValue", "0" or a default the caller supplies.
 */
package com.fenlatra.gestionventas.util;

import android.content.Context;
import android.content.SharedPreferences;

public class InternalStorage {

	private final Context context;
	private SharedPreferences preferenceSettings;
	private SharedPreferences.Editor preferenceEditor;

	public InternalStorage(Context context) {
		this.context = context;
	}

	public void setInfoCompartido(String kFileName, String keyLlave,
			String valor) {
		preferenceSettings = this.context.getSharedPreferences(kFileName,
				Context.MODE_PRIVATE);
		preferenceEditor = preferenceSettings.edit();
		preferenceEditor.putString(keyLlave, valor);
		// commit writes synchronously before it returns, so a later get on any instance sees the
		// value, but the calling thread blocks during the write.
		preferenceEditor.commit();
	}

	public String getInfoCompartido(String kFileName, String keyLlave) { 
		preferenceSettings = this.context.getSharedPreferences(kFileName,
				Context.MODE_PRIVATE);
		return preferenceSettings.getString(keyLlave, "NoValue");
	}
	
	public String getInfoNumberCompartido(String kFileName, String keyLlave) {
		preferenceSettings = this.context.getSharedPreferences(kFileName,
				Context.MODE_PRIVATE);
		return preferenceSettings.getString(keyLlave, "0");
	}
	
	// Igual que getInfoCompartido, pero con valor por defecto propio
	public String getInfoCompartido(String kFileName, String keyLlave, String value) {
		preferenceSettings = this.context.getSharedPreferences(kFileName,
				Context.MODE_PRIVATE);
		return preferenceSettings.getString(keyLlave, value);
	}

}
