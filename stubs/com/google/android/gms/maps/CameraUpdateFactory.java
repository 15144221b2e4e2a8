// Stand-in for Google Play services' CameraUpdateFactory: makes camera updates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        if (position == null) {
            throw new NullPointerException("position");
        }
        return new CameraUpdate(position);
    }
}
