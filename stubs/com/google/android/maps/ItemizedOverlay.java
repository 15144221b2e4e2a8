// Stand-in for the legacy Google Maps add-on's ItemizedOverlay: a list of items that a subclass
// hands over through createItem and size when it calls populate; draw puts the default marker
// at each item's point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the bounds so that the middle of the drawable's bottom edge is at (0, 0). */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height, width - width / 2, 0);
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items from createItem(0 .. size() - 1). */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Point point = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), point);
            canvas.save();
            canvas.translate(point.x, point.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    /** A tap on item index; true if handled. This stand-in delivers no taps by itself. */
    protected boolean onTap(int index) {
        return false;
    }
}
