/*
 * Keeps the latest latitude and longitude from one location provider, along with the device time
 * at which they arrived. The other callbacks only log provider and status changes. GPS creates one
 * of these per provider and compares their dates.
 */
package com.fenlatra.gestionventas.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

public class GPSLocationListener implements LocationListener{

	private static final String TAG="GPSLocationListener";
	/**
	 * Zero until the first update. fechaGPS stays null until then, which is how GPS tells that no
	 * fix has arrived.
	 */
	private double latitud = 0;
	private double longitud = 0;
	private Date fechaGPS;
	
	public Date getFechaGPS() {
		return fechaGPS;
	}
	
	public double getLatitud(){
		return latitud;
	}
	
	public double getLongitud(){
		return longitud;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Log.v(TAG, "Location Changed");
		latitud = location.getLatitude();
		longitud = location.getLongitude();
		// Stores the device clock at the callback, not location.getTime(). GPS compares these
		// dates to pick the newer provider.
		fechaGPS = new Date();
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.v(TAG, provider+" Disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.v(TAG, "Enabled");		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status codes other than the three listed are ignored.
		switch(status) {
	        case LocationProvider.OUT_OF_SERVICE:
	        	Log.v(TAG, "Status Changed: Out of Service");
	        	break;
	        case LocationProvider.TEMPORARILY_UNAVAILABLE:
	        	Log.v(TAG, "Status Changed: Temporarily Unavailable");
	        	break;
	        case LocationProvider.AVAILABLE:
	        	Log.v(TAG, "Status Changed: Available");
	        	break;
	    }
		
	}
}
