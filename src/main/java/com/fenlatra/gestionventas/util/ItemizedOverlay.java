/*
 * Supplies map markers and an optional route line for a Google Maps MapView. Items added with
 * addOverlay become visible only after dibujar calls populate, which makes the base class fetch
 * them through size and createItem. draw paints the markers and then joins consecutive route
 * points from rutas with straight segments. onTap shows a dialog with the tapped item's title and
 * snippet.
 */
package com.fenlatra.gestionventas.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Vector;

public class ItemizedOverlay extends com.google.android.maps.ItemizedOverlay<OverlayItem>
{
	private final String TAG = "ItemizedOverlay";
	
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		Context mContext;
		private String rutas = "";
		
		public ItemizedOverlay(Drawable defaultMarker)
		{
			// With this constructor mContext stays null, and onTap uses it to build its dialog.
			super(boundCenterBottom(defaultMarker));
		}
		
		public ItemizedOverlay(Drawable defaultMarker, Context context)
		{
			super(boundCenterBottom(defaultMarker));
			mContext = context;
			Log.d(TAG, "ItemizedOverlay");
		}
		
		public void addOverlay(OverlayItem overlay)
		{
			mOverlays.add(overlay);
		}
		
		@Override
		protected OverlayItem createItem(int i)
		{
			return mOverlays.get(i);
		}
		
		public void dibujar()
		{
			Log.d(TAG, "dibujar");
			// populate must follow the last addOverlay; items added later are not shown until it
			// is called again.
			populate();
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			super.draw(canvas, mapView, shadow);
			
			// Traza la ruta uniendo cada punto "lat;lon" con el siguiente
			if(!rutas.equals(""))
			{
				// Route entries are "lat;lon" in decimal degrees, each ended by '&' as in the server's
				// lists, so the last piece is empty and the loop's last pair ends at the last point.
				Vector<String> vRutas = new StringVector(rutas, '&');
				
				for(int e=0; e<=vRutas.size()-3; e++)
				{
					StringVector detalleRuta = new StringVector(vRutas.elementAt(e).toString(), ';');
					Double lat = Double.parseDouble(detalleRuta.elementAt(0).toString());
					Double lon = Double.parseDouble(detalleRuta.elementAt(1).toString());
					// GeoPoint takes microdegrees, so 4.6097 degrees becomes 4609700 after the int
					// cast.
					GeoPoint point = new GeoPoint((int) (lat*(1E6)),(int) (lon*(1E6)));
					
					StringVector detalleRuta1 = new StringVector(vRutas.elementAt(e+1).toString(), ';');
					lat = Double.parseDouble(detalleRuta1.elementAt(0).toString());
					lon = Double.parseDouble(detalleRuta1.elementAt(1).toString());
					GeoPoint point2 = new GeoPoint((int) (lat*(1E6)),(int) (lon*(1E6)));
					
					Paint paint = new Paint();
					Point screenPts = new Point();
					Point screenPts1 = new Point();
					mapView.getProjection().toPixels(point, screenPts);
					int x1 = screenPts.x;
					int y1 = screenPts.y;
					mapView.getProjection().toPixels(point2, screenPts1);
					int x2 = screenPts1.x;
					int y2 = screenPts1.y;
					paint.setStrokeWidth(2);
					canvas.drawLine(x1, y1, x2, y2, paint);
				}
			}
			// Invalidating inside draw requests another draw, so the map keeps repainting the
			// route.
			mapView.invalidate();
		}
		
		public String getRutas()
		{
			return rutas;
		}
		
		@Override
		protected boolean onTap(int index)
		{
			OverlayItem item = mOverlays.get(index);
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(item.getTitle());
			dialog.setMessage(item.getSnippet());
			dialog.setPositiveButton("OK", null);
			dialog.show();
			return true;
		}
		
		public void setRutas(String rutas)
		{
			this.rutas = rutas;
			Log.d(TAG, "setRutas");
		}
		
		/**
		 * The base class uses this count to know how many items to request through createItem when
		 * populate runs.
		 */
		public int size()
		{
			return mOverlays.size();
		}
	}
