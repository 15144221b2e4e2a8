// Stand-in for Google Play services' FusedLocationProviderApi: the last location is the
// platform LocationManager's last known one, from GPS or else from the network provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * @return the last known location, or null when there is none
     * @throws IllegalStateException if the client is not connected
     * @throws SecurityException without a location permission
     */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location location = lastKnown(manager, LocationManager.GPS_PROVIDER);
        return location != null ? location : lastKnown(manager, LocationManager.NETWORK_PROVIDER);
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        if (!manager.getAllProviders().contains(provider)) {
            return null;
        }
        return manager.getLastKnownLocation(provider);
    }
}
