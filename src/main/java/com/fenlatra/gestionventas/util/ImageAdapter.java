/*
 * Feeds the main menu grid with ten cells, each a centred text label with its icon drawn above it.
 * A cell's position indexes both ICONOS and NOMBRES, so the two arrays must keep the same length
 * and the same order.
 */
package com.fenlatra.gestionventas.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlatra.gestionventas.R;

/**
 * Cells of the main menu grid (A03_VistaMenu), an icon over a label each. The order must match
 * the positions of A03's item-click switch.
 */
public class ImageAdapter extends BaseAdapter {

	private final Context context;

	/**
	 * getCount takes its size from this array, so an icon added here without a matching name in
	 * NOMBRES makes getItem and getView throw for that position.
	 */
	private static final int[] ICONOS = { R.drawable.ic_clientes,
			R.drawable.ic_consultar_productos, R.drawable.ic_actualizar_productos,
			R.drawable.ic_actualizar_cartera, R.drawable.ic_memoria,
			R.drawable.ic_indicadores, R.drawable.ic_mapa, R.drawable.ic_pedidos,
			R.drawable.ic_prospectos, R.drawable.ic_salir };

	private static final String[] NOMBRES = { "Clientes", "Consultar productos",
			"Actualizar productos", "Actualizar cartera", "Memoria", "Indicadores",
			"Mapa", "Pedidos", "Prospectos", "Salir" };

	public ImageAdapter(Context c) {
		this.context = c;
	}

	public int getCount() {
		return ICONOS.length;
	}

	public Object getItem(int position) {
		return NOMBRES[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its gravity and padding, so those are set only when a new one is
		// built. Text and icon are set on every call because a reused cell still shows its former
		// position.
		TextView celda = (TextView) convertView;
		if (celda == null) {
			celda = new TextView(context);
			celda.setGravity(Gravity.CENTER);
			celda.setPadding(8, 8, 8, 8);
		}
		celda.setText(NOMBRES[position]);
		// The drawable goes in the top slot, which puts the icon above the label; the zeros leave
		// the other sides empty.
		celda.setCompoundDrawablesWithIntrinsicBounds(0, ICONOS[position], 0, 0);
		return celda;
	}
}
