// Stand-in for Google Play services' GoogleMap: keeps the markers and the camera position in
// memory. A camera animation ends at once. getMarkers() and clickMarker(Marker) let a test see
// the markers and tap one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();
    }

    public interface OnMarkerClickListener {
        /** @return true if the click was handled, false for the default behaviour */
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Test hook: the markers added so far, in order. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves the camera to the update's position and then calls callback.onFinish, if given. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        cameraPosition = update.getPosition();
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Test hook: a tap on a marker. The listener is asked first; if there is none or it returns
     * false, the default happens: the camera centres on the marker.
     *
     * @return true if the listener handled the click
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("The marker is not on this map");
        }
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom,
                cameraPosition.tilt, cameraPosition.bearing);
        return false;
    }
}
