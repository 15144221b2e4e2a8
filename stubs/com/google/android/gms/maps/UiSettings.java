// Stand-in for Google Play services' UiSettings: the map's control switches.
package com.google.android.gms.maps;

/**
 * Only stores the flags; unlike Google Play services, it shows no controls.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
