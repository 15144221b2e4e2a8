// Stand-in for the legacy Google Maps add-on's MapView: an empty view (no tiles) whose projection
// is Web Mercator around a fixed centre (0, 0) at zoom level 1; nothing in the project moves it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int ZOOM = 1;
    private static final double TILE_SIZE = 256;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) {
                    out = new Point();
                }
                double world = TILE_SIZE * (1 << ZOOM);
                double lon = in.getLongitudeE6() / 1E6;
                double lat = Math.toRadians(in.getLatitudeE6() / 1E6);
                double x = (lon + 180.0) / 360.0 * world;
                double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
                // The centre (0, 0) is at world / 2 on both axes and at the middle of the view.
                out.x = (int) Math.round(x - world / 2 + getWidth() / 2.0);
                out.y = (int) Math.round(y - world / 2 + getHeight() / 2.0);
                return out;
            }
        };
    }
}
