// Stand-in for the legacy Google Maps add-on's Projection: turns map points into screen pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);
}
