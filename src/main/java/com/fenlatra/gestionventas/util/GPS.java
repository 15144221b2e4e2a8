/*
 * Tracks the device position through the GPS and network providers and exposes one chosen fix. The
 * constructor registers a GPSLocationListener for each provider. When the stored GPS setting is 1,
 * actualizar copies the fix from whichever listener was updated most recently into latitud,
 * longitud and fechaGPS. pararGPS unregisters both listeners, and the getters return what the last
 * actualizar chose.
 */
package com.fenlatra.gestionventas.util;

import android.content.Context;
import android.location.LocationManager;

import com.fenlatra.gestionventas.A01_MainActivity;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;

import java.util.Date;

public class GPS {
	
	private Context context;
	private LocationManager lmGPS;
	private LocationManager lmNetwork;
	private GPSLocationListener llGPS;
	private GPSLocationListener llNetwork;
	
	private Date fechaGPS = null;
	/**
	 * -1 for both coordinates together with a null fechaGPS means no fix has been chosen.
	 */
	private double longitud = -1;
	private double latitud = -1;
	
	public GPS(Context ctx) {
		context = ctx;
		
		lmGPS = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lmNetwork = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		llGPS = new GPSLocationListener();
		llNetwork = new GPSLocationListener();
		
        // Updates arrive at most every 60000 ms and only after 10 m of movement.
        lmGPS.requestLocationUpdates( LocationManager.GPS_PROVIDER, 60000, 10, llGPS); // milliseconds
        lmNetwork.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 60000, 10, llNetwork); // milliseconds
        
	}
	
	public void actualizar(){
		VentasDbAdapter dbVentas = new VentasDbAdapter(A01_MainActivity.instance);
		dbVentas.open();

		// The setting is read on each call. When it is not 1, the previous values are kept
		// unchanged.
		boolean gps = (dbVentas.getGPS() == 1) ? true : false;
		dbVentas.close();
		
		if (gps) {
			double latitudGPS = llGPS.getLatitud();
			double longitudGPS = llGPS.getLongitud();
			Date fechaGPSMap = llGPS.getFechaGPS();
			
			double latitudNetwork = llNetwork.getLatitud();
			double longitudNetwork = llNetwork.getLongitud();
			Date fechaGPSNetwork = llNetwork.getFechaGPS();
			
			// A null date means that listener has received no location. When both have one, the
			// later date wins, and equal dates choose the network fix.
			if (fechaGPSMap == null && fechaGPSNetwork == null) {
				latitud = -1;
				longitud = -1;
				fechaGPS = null;
			} else if (fechaGPSMap == null && fechaGPSNetwork != null) {
				latitud = latitudNetwork;
				longitud = longitudNetwork;
				fechaGPS = fechaGPSNetwork;
			} else if (fechaGPSMap != null && fechaGPSNetwork == null) {
				latitud = latitudGPS;
				longitud = longitudGPS;
				fechaGPS = fechaGPSMap;
			} else if (fechaGPSMap.after(fechaGPSNetwork)) {
				latitud = latitudGPS;
				longitud = longitudGPS;
				fechaGPS = fechaGPSMap;
			} else {
				latitud = latitudNetwork;
				longitud = longitudNetwork;
				fechaGPS = fechaGPSNetwork;
			}
		}
		
	}
	
	public Date getFechaGPS() {
		return fechaGPS;
	}
	
	public double getLatitud() {
		return latitud;
	}
	
	public double getLongitud() {
		return longitud;
	}
	
	/**
	 * Stops both providers. The listeners keep their last values.
	 */
	public void pararGPS() {
        lmGPS.removeUpdates(llGPS);
        lmNetwork.removeUpdates(llNetwork);
	}

}
