/*
 * Lists nine sales indicators and, when one is tapped, builds an AChartEngine line or bar chart
 * for the current month from the local visita table and opens it as a new activity. Each chart
 * method sets up a Calendar in GMT-05:00 with a four-day first week. It runs one query per day or
 * per week through VentasDbAdapter, opening and closing the adapter around each query, and fills
 * arrays or CategorySeries that GraficaLineas or ChartFactory turn into an Intent. The row order
 * built in fillData must match the positions in onListItemClick. On create, resume and restart the
 * activity makes sure the GPS and data-sending thread held on A01_MainActivity.instance exist, and
 * it stores itself in the static instance field.
 */
package com.fenlatra.gestionventas;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.graficas.GraficaLineas;
import com.fenlatra.gestionventas.graficas.IChart;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.Utilidades;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart.Type;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * ListActivity sends row taps to onListItemClick; the OnClickListener side serves only the back
 * image button.
 */
public class A40_TipoIndicador extends ListActivity implements OnClickListener{	

	/**
	 * Set to the current activity in onCreate, onResume and onRestart; the line-chart methods pass
	 * it, not this, to IChart.execute as the context.
	 */
	public static A40_TipoIndicador instance;    

	private ImageButton btnAtras;
	/**
	 * Replaced with a new adapter in onResume and onRestart; every query below opens it just
	 * before running and closes it right after.
	 */
	private VentasDbAdapter dbVentas;
	private final String TAG = "A40_TipoIndicador";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.p40_tipoindicador);
		// The adapter must exist before validarHilos and fillData run and before any chart method
		// queries it.
		dbVentas = new VentasDbAdapter(this);

		instance = this;	   
		

		btnAtras = (ImageButton)findViewById(R.id.p40_btn_atras);
		btnAtras.setOnClickListener(this);
		// Android calls onResume right after onCreate, so these two steps run again there with a
		// fresh adapter.
		validarHilos();
		fillData();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Positions follow the order of the maps added in fillData, e.g. position 6 is "Clientes
		// Visitados/Visitar" and opens clientesVisitadosBarras; any position above 8 does nothing.
		switch (position) {
		case 0:
			eficienciaDiariaLineas();
			break;
		case 1:
			eficienciaSemanal();
			break;
		case 2:
			efectividadDiaria();
			break;            
		case 3:
			efectividadSemanal();
			break;
		case 4:
			eficineciaEfectividadDiaria();
			break;
		case 5:
			eficineciaEfectividadSemanal();
			break;
		case 6:
			clientesVisitadosBarras();
			break;       
		case 7:
			pedidosNoPedidosBarras();
			break;       
		case 8:
			cumplimientoVentasBarras();
			break;
		default:
			break;
		}
		// The chart activity is started before the superclass handler runs; the superclass adds no
		// chart behaviour of its own.
		super.onListItemClick(l, v, position, id);
	}


	/**
	 * PAGE_UP closes the activity like the back button and returns true to consume the key; every
	 * other key, including the hardware back key, goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rta = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_PAGE_UP:
			finish();
			rta = true;
			break;

		default:
			rta = super.onKeyDown(keyCode, event);        	
			break;
		}

		return rta;
	}	

	// Gráfica de barras con los clientes por visitar y los clientes visitados de cada día del mes
	private void clientesVisitadosBarras() {
		// For each day of the month, reads the visited count (tipo 1) for that date, then uses
		// that row's diasemana to read the planned count (tipo 2) for the same weekday. Both
		// series get exactly one value per day, so bar k of each series refers to the same date.
		int diasxMes = 0;
		Cursor cVisita = null;	
		int maxY = 0;
		
		// The fixed GMT-05:00 offset decides which month "now" falls in, whatever zone the device
		// uses.
		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar calendario = Calendar.getInstance(tz);		
		calendario.setMinimalDaysInFirstWeek(4);		// Define el número mínimo de días que tienen que aparecer en la semana 1
		calendario.setTime(new Date());
		// The real length of the current month, e.g. 29 in a leap-year February; it sets the loop
		// count and the x axis.
		diasxMes = calendario.getActualMaximum(Calendar.DAY_OF_MONTH);
		Log.d(TAG, "Dias por Mes:" + diasxMes);

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();		

		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(Color.MAGENTA);
		renderer.addSeriesRenderer(r);		

		r = new SimpleSeriesRenderer();
		r.setColor(Color.BLACK);
		renderer.addSeriesRenderer(r);

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		CategorySeries clientesV = new CategorySeries("Clientes Visitados");
		CategorySeries clientesP = new CategorySeries("Clientes a Visitar");

		for (int k = 0; k < diasxMes; k++) {	
			
			try {
				dbVentas.open();
				String queryVisita = "SELECT numero AS visitado, diasemana " +
						"FROM   visita " +
						"WHERE \ttipo = 1 " +
						" \t\tAND dia = " + (k+1);
				// Only the day number is concatenated into the SQL; it is an int from the loop, 1
				// to diasxMes.
				cVisita = dbVentas.ejecutarQuerySelect(queryVisita);
				dbVentas.close();
				
				
				// Only the first row of each result is read; more rows for the same day are
				// ignored.
				if (cVisita.moveToFirst()) {
					// diasemana is read before this cursor is closed because it keys the second
					// query.
					int diasemana = cVisita.getInt(cVisita.getColumnIndexOrThrow("diasemana"));

					clientesV.add(cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado")));
					if (maxY < cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"))){
						maxY = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"));
					}
						
					// The first cursor is closed here because cVisita is reassigned; the finally
					// block then closes the second one.
					cVisita.close();
					dbVentas.open();
					String query = "SELECT numero AS visitar " +
							"FROM   visita " +
							"WHERE \ttipo = 2 " +
							" \t\tAND diasemana = "  + diasemana;

					cVisita = dbVentas.ejecutarQuerySelect(query);
					dbVentas.close();

					if (cVisita.moveToFirst()){
						clientesP.add(cVisita.getInt(cVisita.getColumnIndexOrThrow("visitar")));
						
						if (maxY < cVisita.getInt(cVisita.getColumnIndexOrThrow("visitar"))){
							maxY = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitar"));
						}

					}else{
						// A day with visits but no planned row still gets a 0 so both series keep
						// the same length.
						clientesP.add(0);	
					}
				} else{
					// With no visited row, the weekday is unknown, so both series get 0 for this
					// date.
					clientesV.add(0);
					clientesP.add(0);
				}				
			} finally{
				// Closes whichever cursor cVisita last held: the first query's cursor when no row
				// matched, otherwise the second query's.
				cVisita.close();
			}
						
		}
		
		Log.d(TAG,"maxY:" + maxY);
		// AChartEngine pairs series with series renderers by index, so "Clientes a Visitar" draws
		// in magenta and "Clientes Visitados" in black; changing this order swaps the colours.
		dataset.addSeries(clientesP.toXYSeries());	
		dataset.addSeries(clientesV.toXYSeries());

		renderer.setChartTitle("Clientes");
		renderer.setXTitle("Día");
		renderer.setYTitle("Clientes");
		// One label per two days plus one, e.g. 30 days give 16 labels.
		renderer.setXLabels(diasxMes/2 + 1);
		renderer.setYLabels(10);
		renderer.setXAxisMin(0);
		renderer.setDisplayChartValues(true);
		renderer.setShowGrid(true);
		// CategorySeries.toXYSeries places values at x = 1..n, so the extra 0.5 keeps the last
		// day's bars inside the plot.
		renderer.setXAxisMax(diasxMes + 0.5);
		renderer.setYAxisMin(0);
		// Fixed headroom of 10 above the largest count, e.g. a top value of 42 gives an axis up to
		// 52; with no data at all the axis runs to 10.
		renderer.setYAxisMax(maxY + 10);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setAxesColor(Color.BLACK);
		renderer.setLabelsColor(Color.BLACK);

		// Type.DEFAULT draws the two series as bars side by side for each day.
		Intent intent = ChartFactory.getBarChartIntent(this, dataset, renderer, Type.DEFAULT);
		startActivity(intent);        
	}

	// Gráfica de barras con las ventas del mes frente al presupuesto
	private void cumplimientoVentasBarras() {

		// Reads its numbers from fields on A01_MainActivity.instance, so that activity must
		// already exist; no database query is made here.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(Color.MAGENTA);
		renderer.addSeriesRenderer(r);

		r = new SimpleSeriesRenderer();
		r.setColor(Color.BLACK);
		renderer.addSeriesRenderer(r);

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		CategorySeries ventas = new CategorySeries("Ventas");
		CategorySeries presupuesto = new CategorySeries("Presupuesto");
		
		// Each series holds a single value, so the chart shows one bar per series at x = 1.
		ventas.add(A01_MainActivity.instance.VENTAS_MES);
		presupuesto.add(A01_MainActivity.instance.PRESUPUESTO);
		
		// The y axis is sized to the larger of the two bars plus 10%, e.g. a maximum of 2000
		// gives an axis up to 2200.
		double maxY = Math.max(A01_MainActivity.instance.VENTAS_MES, A01_MainActivity.instance.PRESUPUESTO);
		
		dataset.addSeries(ventas.toXYSeries());	
		dataset.addSeries(presupuesto.toXYSeries());

		// The title carries the compliance figure from the main activity, passed to
		// Utilidades.roundDouble with 2.
		renderer.setChartTitle("Cumplimiento Ventas " + Utilidades.roundDouble(A01_MainActivity.instance.CUMPLIMIENTO_VENTAS,2) + "%");		
		renderer.setYTitle("$");
		// No x labels, because the axis holds only the one category.
		renderer.setXLabels(0);
		renderer.setYLabels(10);
		// A window from 0.8 to 1.2 centres the single category at x = 1.
		renderer.setXAxisMin(0.8);		
		renderer.setXAxisMax(1.2);
		renderer.setShowGrid(true);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(maxY + 0.1 * maxY);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setAxesColor(Color.BLACK);
		renderer.setLabelsColor(Color.BLACK);

		// The extra string is the activity title passed to the chart intent, left empty here.
		Intent intent = ChartFactory.getBarChartIntent(this, dataset, renderer, Type.DEFAULT,"");
		startActivity(intent); 
	}
	// Muestra la efectividad diaria (Pedidos/Visitados) del mes
	private void efectividadDiaria() {
		// Daily effectiveness: for each date, the order count (tipo 3) divided by the visited
		// count (tipo 1) of that same date, as a percentage.
		double dias[];
		int diasxMes = 0;
		
		double visitados = 0;
		double pedido = 0;
		double resultado = 0;		
		Cursor cVisita = null;

		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar calendario = Calendar.getInstance(tz);
		calendario.setMinimalDaysInFirstWeek(4);		// Define el número mínimo de días que tienen que aparecer en la semana 1
		calendario.setTime(new Date());		

		diasxMes = calendario.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		Log.d(TAG, "Dias por Mes:" + diasxMes);

		// x values are the day numbers 1..diasxMes, matching the day used in each query.
		dias = new double[diasxMes];
		
		for (int k = 0; k < diasxMes; k++) {			
			dias[k] = k+1;
		}		

		Log.d(TAG, "-----------------------------Efectividad diaria");
		// One row per series in titles; column k holds day k+1.
		double[][] valores = new double[1][diasxMes];
		String[] titles = new String[] { "Efectividad" };


		for (int k = 0; k < diasxMes; k++) {		
			try {
				dbVentas.open();
				// The inner join returns a row only when the date has both a visited and an order
				// entry; otherwise the else branch stores 0.
				String query = "SELECT visitado.numero AS visitado, " +
						"\t   pedido.numero AS pedido " +
						"FROM   visita visitado " +
						"INNER JOIN " +
						"       (SELECT dia, numero FROM visita WHERE tipo = 3) pedido " +
						"\t   ON pedido.dia = visitado.dia " +
						"WHERE visitado.dia = " + (k+1) +
						" AND visitado.tipo = 1";
				cVisita = dbVentas.ejecutarQuerySelect(query);
				dbVentas.close();

				if (cVisita.moveToFirst()) {
					visitados = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"));
					pedido = cVisita.getInt(cVisita.getColumnIndexOrThrow("pedido"));
					// Both operands are doubles, so there is no integer truncation, e.g. 8 orders
					// over 20 visited gives 0.4 * 100 = 40.0.
					resultado = (pedido / visitados) * 100;
					Log.d(TAG, "Visitados:" + visitados);
					Log.d(TAG, "pedido:" + pedido);
					Log.d(TAG, "resultado:" + resultado);
					Log.d(TAG, "dia:" + k);
					valores[0][k] = resultado;
				}
				else{
					valores[0][k] = 0;
				}
			} finally{
				cVisita.close();
			}
		}
		int[] colors = new int[] { Color.MAGENTA };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };		
		IChart grafica;

		grafica = new GraficaLineas(
				"Efectividad",
				"Dias",
				"%Efectividad",
				titles,
				dias,
				valores,
				0.0,
				diasxMes,
				0.0,
				100.0,
				colors,
				styles,
				diasxMes/2 + 1,
				10);

		// instance is this activity here, since onCreate and onResume set it before any row can be
		// tapped.
		Intent intent = grafica.execute(instance);
		startActivity(intent);         
	}
	// Muestra la efectividad semanal (Pedidos/Visitados) del mes
	private void efectividadSemanal() {
		// Weekly effectiveness: for each week of the month, the summed orders (tipo 3) divided by
		// the summed visited count (tipo 1) for that week-of-year number.
		double dias[];
		int diasxMes = 0;

		int semanasxMes;
		int semana1;

		Cursor cVisita = null;		

		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar calendario = Calendar.getInstance(tz);
		calendario.setMinimalDaysInFirstWeek(4);		// Define el número mínimo de días que tienen que aparecer en la semana 1
		calendario.setTime(new Date());		

		diasxMes = calendario.getActualMaximum(Calendar.DAY_OF_MONTH);		

		// The last week of the month under the same four-day rule. A month that starts in week 0
		// has one week more, added below; the count sizes the x values and the value array.
		semanasxMes = calendario.getActualMaximum(Calendar.WEEK_OF_MONTH);

		// Day 1 is set only long enough to read its week numbers, e.g. a month whose maximum week
		// is 5 and whose day 1 falls in week 0 gives 5 + 1 - 0 = 6 weeks.
		calendario.set(Calendar.DAY_OF_MONTH, 1);		
		semana1 = calendario.get(Calendar.WEEK_OF_YEAR);
		semanasxMes = semanasxMes + 1 - calendario.get(Calendar.WEEK_OF_MONTH);
		// Resets to today so calendario stays in the current month for semana(), which clones it
		// and works from day 1.
		calendario.setTime(new Date());

		Log.d(TAG, "Dias por Mes:" + diasxMes);		
		Log.d(TAG, "Semanas por Mes:" + semanasxMes);
		// semana1 is only logged; the queries get their week numbers from semana().
		Log.d(TAG, "Semana 1 del Mes:" + semana1);

		dias = new double[diasxMes];

		for (int k = 0; k < diasxMes; k++) {			
			dias[k] = k+1;
		}

		double[] semanas = new double[semanasxMes];
		// The x values are 1..n, not week-of-year numbers, e.g. a month in weeks 10 to 14 of the
		// year queries weeks 10 to 14 but plots them at 1 to 5.
		for (int k = 0; k < semanasxMes; k++) {
			semanas[k] = k+1;
		}	
		
		String[] titles = new String[] { "Efectividad" };

		double[][] valores = new double[1][semanasxMes];

		for (int k = 0; k < semanasxMes; k++) {
			// Reset on each pass so a week with no row is not computed from the previous week's
			// numbers.
			double visitados = 0;
			double pedido = 0;
			double resultado = 0;		

			dbVentas.open();

			// Both sides are grouped by one fixed week, so at most one row comes back; a week with
			// visits but no orders has no join match and gets 0.
			String query = "SELECT sum(numero) as visitado, " +
					"      pedido, " + 
					"  \t  visitado.semana as semana" +
					" FROM   visita visitado" +
					" INNER JOIN " +
					"       (SELECT sum(numero) as pedido, semana " +
					"        FROM   visita " +
					"        WHERE  tipo=3" +
					" AND semana = " + semana(calendario, k) +
					" GROUP BY semana) pedido " +
					"      ON pedido.semana = visitado.semana " +
					"WHERE  visitado.tipo=1" +
					" AND \t   visitado.semana = " + semana(calendario, k) +
					" GROUP BY visitado.semana";

			cVisita = dbVentas.ejecutarQuerySelect(query);
			dbVentas.close();

			if (cVisita.moveToFirst()) {
				visitados = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"));
				pedido = cVisita.getInt(cVisita.getColumnIndexOrThrow("pedido"));
				// e.g. 30 orders over 120 visited in a week gives 25.0.
				resultado = (pedido / visitados) * 100;
				Log.d(TAG, "Visitados:" + visitados);
				Log.d(TAG, "pedido:" + pedido);
				Log.d(TAG, "resultado:" + resultado);
				Log.d(TAG, "dia:" + k);
				valores[0][k] = resultado;
			}
			else{
				valores[0][k] = 0;
			}
			cVisita.close();
		}
		int[] colors = new int[] { Color.MAGENTA };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };		
		IChart grafica;

		// The 0.5 margins keep the first and last week points, at x = 1 and x = semanasxMes, off
		// the plot edges.
		grafica = new GraficaLineas(
				"Efectividad",
				"Semanas",
				"%Efectividad",
				titles,
				semanas,
				valores,
				0.5,
				semanasxMes + 0.5,
				0.0,
				100.0,
				colors,
				styles,
				semanasxMes + 1,
				10);

		Intent intent = grafica.execute(instance);
		startActivity(intent);         
	}
	
	// Muestra la eficiencia diaria (visitados/por visitar) del mes
	private void eficienciaDiariaLineas() {
		// Daily efficiency: the visited count (tipo 1) for a date divided by the planned count
		// (tipo 2) for that date's weekday, as a percentage.
		double dias[];
		int diasxMes = 0;
		
		double visitados = 0;
		double visitar = 0;
		double resultado = 0;		
		Cursor cVisita = null;

		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar calendario = Calendar.getInstance(tz);
		calendario.setMinimalDaysInFirstWeek(4);		// Define el número mínimo de días que tienen que aparecer en la semana 1
		calendario.setTime(new Date());		

		diasxMes = calendario.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		Log.d(TAG, "Dias por Mes:" + diasxMes);

		dias = new double[diasxMes];
		
		for (int k = 0; k < diasxMes; k++) {			
			dias[k] = k+1;
		}		

		Log.d(TAG, "-----------------------------Eficiencia diaria");
		double[][] valores = new double[1][diasxMes];
		String[] titles = new String[] { "Eficiencia" };


		for (int k = 0; k < diasxMes; k++) {		
			try {
				dbVentas.open();
				// The planned rows are joined on diasemana, not on dia, so the same planned count
				// serves every date that falls on that weekday.
				String query = "SELECT visitado.numero AS visitado, " +
						"       visitar.numero AS visitar " +
						"FROM   visita visitado " +
						"INNER JOIN (SELECT diasemana, numero FROM visita WHERE tipo = 2) visitar " +
						"       ON visitar.diasemana = visitado.diasemana " +
						"WHERE visitado.dia = " + (k+1) +
						" AND visitado.tipo = 1";
				cVisita = dbVentas.ejecutarQuerySelect(query);
				dbVentas.close();

				if (cVisita.moveToFirst()) {
					visitados = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"));
					visitar = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitar"));
					// e.g. 15 visited against 20 planned gives 75.0.
					resultado = (visitados / visitar) * 100;
					Log.d(TAG, "Visitados:" + visitados);
					Log.d(TAG, "visitar:" + visitar);
					Log.d(TAG, "resultado:" + resultado);
					Log.d(TAG, "dia:" + k);
					valores[0][k] = resultado;
				}
				else{
					valores[0][k] = 0;
				}
			} finally{
				cVisita.close();
			}
		}
		int[] colors = new int[] { Color.MAGENTA };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };		
		IChart grafica;

		grafica = new GraficaLineas(
				"Eficiencia",
				"Dias",
				"%Eficiencia",
				titles,
				dias,
				valores,
				0.0,
				diasxMes,
				0.0,
				100.0,
				colors,
				styles,
				diasxMes/2 + 1,
				10);

		Intent intent = grafica.execute(instance);
		startActivity(intent);         
	}
	
	/**
	 * Weekly efficiency: each week's summed visited count divided by a planned total, using the
	 * same week count and numbering as efectividadSemanal.
	 */
	private void eficienciaSemanal() {
		double dias[];
		int diasxMes = 0;

		int semanasxMes;
		int semana1;

		Cursor cVisita = null;		

		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar calendario = Calendar.getInstance(tz);
		calendario.setMinimalDaysInFirstWeek(4);		// Define el número mínimo de días que tienen que aparecer en la semana 1
		calendario.setTime(new Date());		

		diasxMes = calendario.getActualMaximum(Calendar.DAY_OF_MONTH);		

		semanasxMes = calendario.getActualMaximum(Calendar.WEEK_OF_MONTH);

		calendario.set(Calendar.DAY_OF_MONTH, 1);		
		semana1 = calendario.get(Calendar.WEEK_OF_YEAR);
		semanasxMes = semanasxMes + 1 - calendario.get(Calendar.WEEK_OF_MONTH);
		calendario.setTime(new Date());

		Log.d(TAG, "Dias por Mes:" + diasxMes);		
		Log.d(TAG, "Semanas por Mes:" + semanasxMes);
		Log.d(TAG, "Semana 1 del Mes:" + semana1);

		dias = new double[diasxMes];

		for (int k = 0; k < diasxMes; k++) {			
			dias[k] = k+1;
		}

		double[] semanas = new double[semanasxMes];
		for (int k = 0; k < semanasxMes; k++) {
			semanas[k] = k+1;
		}	

		Log.d(TAG, "++++++++++++++++++++++++++++++++++++Eficiencia Semanal");
		double[][] valores = new double[1][semanasxMes];
		String[] titles = new String[] { "Eficiencia" };



		for (int k = 0; k < semanasxMes; k++) {
			double visitados = 0;
			double visitar = 0;
			double resultado = 0;		

			dbVentas.open();

			// The visitar subquery sums every tipo 2 row with no week filter, so each week is
			// divided by the same total, e.g. 40 visited over a total of 200 gives 20.0.
			String query = "SELECT sum(numero) as visitado, " +
					"       (select sum(numero) from visita where tipo=2) as visitar, " + 
					"       semana " +
					"FROM   visita " +
					"WHERE  tipo=1 AND " +
					"       semana = " + semana(calendario, k) +
					" GROUP BY semana";



			cVisita = dbVentas.ejecutarQuerySelect(query);
			dbVentas.close();

			// No row comes back when the week has no tipo 1 entries, and that week is plotted as
			// 0.
			if (cVisita.moveToFirst()) {
				visitados = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"));
				visitar = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitar"));
				resultado = (visitados / visitar) * 100;
				Log.d(TAG, "Visitados:" + visitados);
				Log.d(TAG, "visitar:" + visitar);
				Log.d(TAG, "resultado:" + resultado);
				Log.d(TAG, "dia:" + k);
				valores[0][k] = resultado;
			}
			else{
				valores[0][k] = 0;
			}
			cVisita.close();
		}
		int[] colors = new int[] { Color.MAGENTA };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };		
		IChart grafica;

		grafica = new GraficaLineas(
				"Eficiencia",
				"Semanas",
				"%Eficiencia",
				titles,
				semanas,
				valores,
				0.5,
				semanasxMes + 0.5,
				0.0,
				100.0,
				colors,
				styles,
				semanasxMes + 1,
				10);
		

		Intent intent = grafica.execute(instance);
		startActivity(intent);         
	}
	
	// Muestra la eficiencia (visitados/por visitar) y la efectividad (Pedidos/Visitados) diarias del mes
	private void eficineciaEfectividadDiaria() {
		// Draws daily efficiency and effectiveness on one chart by running the queries of
		// efectividadDiaria and eficienciaDiariaLineas one after the other.
		double dias[];
		int diasxMes = 0;
		
		double visitados = 0;
		double visitar = 0;
		double pedido = 0;
		double resultado = 0;		
		Cursor cVisita = null;

		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar calendario = Calendar.getInstance(tz);
		calendario.setMinimalDaysInFirstWeek(4);		// Define el número mínimo de días que tienen que aparecer en la semana 1
		calendario.setTime(new Date());		

		diasxMes = calendario.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		Log.d(TAG, "Dias por Mes:" + diasxMes);

		dias = new double[diasxMes];
		
		for (int k = 0; k < diasxMes; k++) {			
			dias[k] = k+1;
		}		

		// Row 0 of valores must be efficiency and row 1 effectiveness to match these titles and
		// the colours and point styles below.
		String[] titles = new String[] {"Eficiencia", "Efectividad" };
		double[][] valores = new double[2][diasxMes];
		

		// This first pass fills row 1, the effectiveness series.
		for (int k = 0; k < diasxMes; k++) {		
			try {
				dbVentas.open();
				String query = "SELECT visitado.numero AS visitado, " +
						"\t   pedido.numero AS pedido " +
						"FROM   visita visitado " +
						"INNER JOIN " +
						"       (SELECT dia, numero FROM visita WHERE tipo = 3) pedido " +
						"\t   ON pedido.dia = visitado.dia " +
						"WHERE visitado.dia = " + (k+1) +
						" AND visitado.tipo = 1";
				cVisita = dbVentas.ejecutarQuerySelect(query);
				dbVentas.close();

				if (cVisita.moveToFirst()) {
					// visitados is shared with the second pass, but each pass reassigns it before
					// dividing.
					visitados = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"));
					pedido = cVisita.getInt(cVisita.getColumnIndexOrThrow("pedido"));
					resultado = (pedido / visitados) * 100;
					Log.d(TAG, "Visitados:" + visitados);
					Log.d(TAG, "pedido:" + pedido);
					Log.d(TAG, "resultado:" + resultado);
					Log.d(TAG, "dia:" + k);
					valores[1][k] = resultado;
				}
				else{
					valores[1][k] = 0;
				}
			} finally{
				cVisita.close();
			}
		}
		
		// The second pass fills row 0, the efficiency series, against the planned count for each
		// weekday.
		for (int k = 0; k < diasxMes; k++) {		
			try {
				dbVentas.open();
				String query = "SELECT visitado.numero AS visitado, " +
						"       visitar.numero AS visitar " +
						"FROM   visita visitado " +
						"INNER JOIN (SELECT diasemana, numero FROM visita WHERE tipo = 2) visitar " +
						"       ON visitar.diasemana = visitado.diasemana " +
						"WHERE visitado.dia = " + (k+1) +
						" AND visitado.tipo = 1";
				cVisita = dbVentas.ejecutarQuerySelect(query);
				dbVentas.close();

				if (cVisita.moveToFirst()) {
					visitados = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"));
					visitar = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitar"));
					resultado = (visitados / visitar) * 100;
					Log.d(TAG, "Visitados:" + visitados);
					Log.d(TAG, "visitar:" + visitar);
					Log.d(TAG, "resultado:" + resultado);
					Log.d(TAG, "dia:" + k);
					valores[0][k] = resultado;
				}
				else{
					valores[0][k] = 0;
				}
			} finally{
				cVisita.close();
			}
		}
		
		// Index 0 (efficiency) draws magenta circles and index 1 (effectiveness) black diamonds.
		int[] colors = new int[] { Color.MAGENTA, Color.BLACK };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND };		
		IChart grafica;

		grafica = new GraficaLineas(
				"Eficiencia/Efectividad",
				"Dias",
				"%",
				titles,
				dias,
				valores,
				0.0,
				diasxMes,
				0.0,
				100.0,
				colors,
				styles,
				diasxMes/2 + 1,
				10);

		Intent intent = grafica.execute(instance);
		startActivity(intent);         
	}
	
	/**
	 * Weekly counterpart of eficineciaEfectividadDiaria: row 1 holds effectiveness from the order
	 * join and row 0 holds efficiency against the overall planned total.
	 */
	private void eficineciaEfectividadSemanal() {
		double dias[];
		int diasxMes = 0;

		int semanasxMes;
		int semana1;

		Cursor cVisita = null;		

		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar calendario = Calendar.getInstance(tz);
		calendario.setMinimalDaysInFirstWeek(4);		// Define el número mínimo de días que tienen que aparecer en la semana 1
		calendario.setTime(new Date());		

		diasxMes = calendario.getActualMaximum(Calendar.DAY_OF_MONTH);		

		semanasxMes = calendario.getActualMaximum(Calendar.WEEK_OF_MONTH);

		calendario.set(Calendar.DAY_OF_MONTH, 1);		
		semana1 = calendario.get(Calendar.WEEK_OF_YEAR);
		semanasxMes = semanasxMes + 1 - calendario.get(Calendar.WEEK_OF_MONTH);
		calendario.setTime(new Date());

		Log.d(TAG, "Dias por Mes:" + diasxMes);		
		Log.d(TAG, "Semanas por Mes:" + semanasxMes);
		Log.d(TAG, "Semana 1 del Mes:" + semana1);

		dias = new double[diasxMes];

		for (int k = 0; k < diasxMes; k++) {			
			dias[k] = k+1;
		}

		double[] semanas = new double[semanasxMes];
		for (int k = 0; k < semanasxMes; k++) {
			semanas[k] = k+1;
		}	
		
		String[] titles = new String[] { "Eficiencia", "Efectividad" };

		double[][] valores = new double[2][semanasxMes];

		// First pass: effectiveness per week, stored in row 1.
		for (int k = 0; k < semanasxMes; k++) {
			double visitados = 0;
			double pedido = 0;
			double resultado = 0;		

			dbVentas.open();

			String query = "SELECT sum(numero) as visitado, " +
					"      pedido, " + 
					"  \t  visitado.semana as semana" +
					" FROM   visita visitado" +
					" INNER JOIN " +
					"       (SELECT sum(numero) as pedido, semana " +
					"        FROM   visita " +
					"        WHERE  tipo=3" +
					" AND semana = " + semana(calendario, k) +
					" GROUP BY semana) pedido " +
					"      ON pedido.semana = visitado.semana " +
					"WHERE  visitado.tipo=1" +
					" AND \t   visitado.semana = " + semana(calendario, k) +
					" GROUP BY visitado.semana";

			cVisita = dbVentas.ejecutarQuerySelect(query);
			dbVentas.close();

			if (cVisita.moveToFirst()) {
				visitados = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"));
				pedido = cVisita.getInt(cVisita.getColumnIndexOrThrow("pedido"));
				resultado = (pedido / visitados) * 100;
				Log.d(TAG, "Visitados:" + visitados);
				Log.d(TAG, "pedido:" + pedido);
				Log.d(TAG, "resultado:" + resultado);
				Log.d(TAG, "dia:" + k);
				valores[1][k] = resultado;
			}
			else{
				valores[1][k] = 0;
			}
			cVisita.close();
		}
		
		// Second pass: efficiency per week against the same all-weeks planned sum, stored in row
		// 0.
		for (int k = 0; k < semanasxMes; k++) {
			double visitados = 0;
			double visitar = 0;
			double resultado = 0;		

			dbVentas.open();

			String query = "SELECT sum(numero) as visitado, " +
					"       (select sum(numero) from visita where tipo=2) as visitar, " + 
					"       semana " +
					"FROM   visita " +
					"WHERE  tipo=1 AND " +
					"       semana = " + semana(calendario, k) +
					" GROUP BY semana";



			cVisita = dbVentas.ejecutarQuerySelect(query);
			dbVentas.close();

			if (cVisita.moveToFirst()) {
				visitados = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitado"));
				visitar = cVisita.getInt(cVisita.getColumnIndexOrThrow("visitar"));
				resultado = (visitados / visitar) * 100;
				Log.d(TAG, "Visitados:" + visitados);
				Log.d(TAG, "visitar:" + visitar);
				Log.d(TAG, "resultado:" + resultado);
				Log.d(TAG, "dia:" + k);
				valores[0][k] = resultado;
			}
			else{
				valores[0][k] = 0;
			}
			cVisita.close();
		}
		
		int[] colors = new int[] { Color.MAGENTA, Color.BLACK };
		PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE, PointStyle.DIAMOND };		
		IChart grafica;

		grafica = new GraficaLineas(
				"Eficiencia",
				"Semanas",
				"%Eficiencia",
				titles,
				semanas,
				valores,
				0.5,
				semanasxMes + 0.5,
				0.0,
				100.0,
				colors,
				styles,
				semanasxMes + 1,
				10);
		

		Intent intent = grafica.execute(instance);
		startActivity(intent);         
	}

	/**
	 * Week of year of the month's week k, counted from the week of day 1, e.g. 52, 1, 2 in a
	 * January that starts in the last week of the year before.
	 */
	private int semana(Calendar calendario, int k) {
		// Works on a clone, so the caller's calendar keeps its date; the clone inherits the time
		// zone and four-day first-week rule.
		Calendar dia = (Calendar) calendario.clone();
		dia.set(Calendar.DAY_OF_MONTH, 1);
		// Steps whole weeks from day 1, e.g. k = 2 reads the week that contains day 15.
		dia.add(Calendar.DAY_OF_MONTH, 7 * k);
		return dia.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Llena el ListView con los tipos de indicadores disponibles
     */
	private void fillData() {
		// Smartphone - Tipo de Indicadores
		List<Map<String, String>> values = new ArrayList<Map<String, String>>();		

		Map<String, String> diccionario = new HashMap<String, String>();
		diccionario.put("nombre","Eficiencia (Diario)");		
		values.add(diccionario);
		
		diccionario = new HashMap<String, String>();
		diccionario.put("nombre","Eficiencia (Semanal)");		
		values.add(diccionario);

		diccionario = new HashMap<String, String>();
		diccionario.put("nombre","Efectividad (Diario)");		
		values.add(diccionario);
		
		diccionario = new HashMap<String, String>();
		diccionario.put("nombre","Efectividad (Semanal)");		
		values.add(diccionario);
		
		diccionario = new HashMap<String, String>();
		diccionario.put("nombre","Eficiencia/Efectividad (Diario)");		
		values.add(diccionario);
		
		diccionario = new HashMap<String, String>();
		diccionario.put("nombre","Eficiencia/Efectividad (Semanal)");		
		values.add(diccionario);
		
		diccionario = new HashMap<String, String>();
		diccionario.put("nombre","Clientes Visitados/Visitar");		
		values.add(diccionario);
		
		diccionario = new HashMap<String, String>();
		diccionario.put("nombre","Pedidos - No pedidos");		
		values.add(diccionario);
		
		diccionario = new HashMap<String, String>();
		diccionario.put("nombre","Cumplimiento Ventas (Mensual)");		
		values.add(diccionario);
		

		// SimpleAdapter copies each map's "nombre" value into the text_table_row view of the
		// table_row layout.
		SimpleAdapter adapter = new SimpleAdapter(this, values, R.layout.table_row, 
				new String[] { "nombre"}, 
				new int[] { R.id.text_table_row }
				);

		setListAdapter(adapter);
	}   

	// Gráfica de barras con los pedidos y los no pedidos de cada día del mes
	private void pedidosNoPedidosBarras() {
		// For each day, reads the order count (tipo 3) and the no-order count (tipo 4) for that
		// date as two side-by-side bar series, each falling back to 0 so both series keep one
		// value per day.
		int diasxMes = 0;
		Cursor cVisita = null;	
		int maxY = 0;
		
		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		Calendar calendario = Calendar.getInstance(tz);		
		calendario.setMinimalDaysInFirstWeek(4);		// Define el número mínimo de días que tienen que aparecer en la semana 1
		calendario.setTime(new Date());
		diasxMes = calendario.getActualMaximum(Calendar.DAY_OF_MONTH);
		Log.d(TAG, "Dias por Mes:" + diasxMes);

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();		

		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(Color.MAGENTA);
		renderer.addSeriesRenderer(r);		

		r = new SimpleSeriesRenderer();
		r.setColor(Color.BLACK);
		renderer.addSeriesRenderer(r);

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		CategorySeries pedidos = new CategorySeries("Pedidos");
		CategorySeries noPedidos = new CategorySeries("No Pedidos");

		for (int k = 0; k < diasxMes; k++) {	
			
			try {
				dbVentas.open();
				
				String query = "SELECT numero AS pedido " +
						"FROM visita " +
						"WHERE tipo = 3 AND dia=" + (k+1);
				cVisita = dbVentas.ejecutarQuerySelect(query);
				dbVentas.close();
				
				if (cVisita.moveToFirst()) {
					pedidos.add(cVisita.getInt(cVisita.getColumnIndexOrThrow("pedido")));
					
					// maxY follows the largest value in either series and sets the axis top as
					// maxY + 10.
					if (maxY < cVisita.getInt(cVisita.getColumnIndexOrThrow("pedido"))){
						maxY = cVisita.getInt(cVisita.getColumnIndexOrThrow("pedido"));
					}
				}else{
					pedidos.add(0);
				}
				// Closed here because cVisita is reused for the no-order query; the finally block
				// closes that second cursor.
				cVisita.close();

				dbVentas.open();
				
				query = "SELECT numero AS nopedido " +
						"FROM visita " +
						"WHERE tipo = 4 AND dia=" + (k+1);
				cVisita = dbVentas.ejecutarQuerySelect(query);
				dbVentas.close();
				
				if (cVisita.moveToFirst()) {
					noPedidos.add(cVisita.getInt(cVisita.getColumnIndexOrThrow("nopedido")));
					
					if (maxY < cVisita.getInt(cVisita.getColumnIndexOrThrow("nopedido"))){
						maxY = cVisita.getInt(cVisita.getColumnIndexOrThrow("nopedido"));
					}
				}else{
					noPedidos.add(0);	
				}			
			} finally{
				cVisita.close();
			}				
		}
		
		Log.d(TAG,"maxY:" + maxY);
		// Paired with renderers by index: orders in magenta, no orders in black.
		dataset.addSeries(pedidos.toXYSeries());	
		dataset.addSeries(noPedidos.toXYSeries());

		renderer.setChartTitle("Pedidos");
		renderer.setXTitle("Día");
		renderer.setYTitle("");
		renderer.setXLabels(diasxMes/2 + 1);
		renderer.setYLabels(10);
		renderer.setXAxisMin(0);
		renderer.setDisplayChartValues(true);
		renderer.setShowGrid(true);
		renderer.setXAxisMax(diasxMes + 0.5);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(maxY + 10);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setAxesColor(Color.BLACK);
		renderer.setLabelsColor(Color.BLACK);

		Intent intent = ChartFactory.getBarChartIntent(this, dataset, renderer, Type.DEFAULT);
		startActivity(intent);        
	}
	
	public void onClick(View v) {

		// Compares with the stored button, so only the back button closes the activity.
		if (v.equals(btnAtras)){
			finish();		
		}	
	}
	
	/**
	 * Creates the GPS helper and the data-sending thread on A01_MainActivity.instance only when
	 * missing, and starts the thread only when it was just created here, so repeated calls from
	 * create, resume and restart never start a second one. A01_MainActivity.instance must be set
	 * before this runs.
	 */
	public void validarHilos(){

		if (A01_MainActivity.instance.gps == null){
			A01_MainActivity.instance.gps = new GPS(this);
		}

		if (A01_MainActivity.instance.hiloEnviarDatos == null){
			A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(this);
			A01_MainActivity.instance.hiloEnviarDatos.start();
		}           
	}

	@Override
	protected void onResume() {
		Log.d("onResume","3");
		// A new adapter is built on each resume, and the list is rebuilt, before the superclass
		// resume runs.
		dbVentas = new VentasDbAdapter(this);

		validarHilos();
		fillData();

		instance = this;

		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.d("onResume","3");
		// Android calls onRestart, then onStart and onResume, so on return to this activity these
		// steps run here and then again in onResume.
		dbVentas = new VentasDbAdapter(this);
		validarHilos();	
		instance = this;
		fillData();		           

		super.onRestart();
	}
}
