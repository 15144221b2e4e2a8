package com.fenlatra.gestionventas.graficas;

import android.content.Context;
import android.content.Intent;

/**
 * A chart returns from execute the Intent that opens its view.
 */
public interface IChart {
	/**
	 * Returns an Intent used to create a particular view.
	 * 
	 * @param context
	 *            the context
	 * @return an intent used to create the view
	 */
	Intent execute(Context context);
}
