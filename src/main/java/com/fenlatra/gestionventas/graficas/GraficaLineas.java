/*
 * Builds an AChartEngine bar-chart Intent from one shared X axis and several Y series, and keeps a
 * name and a description for the chart. The constructor stores all chart data and display
 * settings. execute pairs each title with the same ejeX array and the matching row of valoresY,
 * styles the renderer from colores and estilos, and then passes the dataset and renderer to
 * ChartFactory.
 */
package com.fenlatra.gestionventas.graficas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraficaLineas extends AbstractChart {
	private String nombreGrafica;
	private String descripcionGrafica;
	private String[] titulos;
	private double[] ejeX;
	private double[][] valoresY;
	private int[] colores;
	private PointStyle[] estilos;
	private String tituloX;
	private String tituloY;
	private double xMin;
	private double xMax;
	private double yMin;
	private double yMax;
	private int xLabels;
	private int yLabels;

	public GraficaLineas(String nombreGrafica, String tituloX, String tituloY, String[] titulo, double[] ejeX, double[][] valoresY, double xMin, double xMax, double yMin, double yMax, int[] colores, PointStyle[] estilos, int xLabels, int yLabels) {
		this.nombreGrafica = nombreGrafica;
		this.titulos = titulo;
		this.ejeX = ejeX;
		this.valoresY = valoresY;
		this.colores = colores;
		this.estilos = estilos;
		this.tituloX = tituloX;
		this.tituloY = tituloY;
		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;
		this.xLabels = xLabels;
		this.yLabels = yLabels;
	}

	/***
	 * Metodo para generar la grafica
	 */
	@Override
	public Intent execute(Context context) {
		// Valores en X de las series (uno por titulo)
		List<double[]> x = new ArrayList<double[]>();
		// Each title gets a reference to the same ejeX array, so every series shares one X axis.
		// For example, 3 titles give x 3 entries, all pointing to one array.
		for (int i = 0; i < titulos.length; i++) {
			x.add(this.ejeX);
		}

		// Valores en Y de las series
		List<double[]> values = new ArrayList<double[]>();
		// One Y row is added per row of valoresY, kept in the same order as the titles.
		for (int k = 0; k < valoresY.length; k++) {
			values.add(valoresY[k]);
		}

		XYMultipleSeriesRenderer renderer = buildRenderer(colores, estilos);
		int length = renderer.getSeriesRendererCount();
		// Turns on filled points for each series renderer that buildRenderer created from colores
		// and estilos.
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
		}

		/***
		 * Establecer color de fondo/lineas/texto
		 */
		setChartSettings(renderer, nombreGrafica, tituloX, tituloY, xMin, xMax, yMin, yMax, Color.LTGRAY, Color.GRAY);
		// xLabels and yLabels set the approximate number of labels on each axis.
		renderer.setXLabels(xLabels);
		renderer.setYLabels(yLabels);
		renderer.setShowGrid(true);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setAxesColor(Color.BLACK);
		renderer.setLabelsColor(Color.BLACK);

		// BarChart.Type.DEFAULT draws the series side by side rather than stacked, and
		// nombreGrafica is also used as the chart view's title.
		return ChartFactory.getBarChartIntent(context, buildDataset(titulos, x, values), renderer, BarChart.Type.DEFAULT, nombreGrafica);
	}

	/***
	 * @return the desc
	 */
	public String getDesc() {
		// Null until setDesc is called, because the constructor never sets it.
		return descripcionGrafica;
	}

	/***
	 * @return the nombre
	 */
	public String getName() {
		return nombreGrafica;
	}

	/***
	 * @param desc
	 *            the desc to set
	 */
	public void setDesc(String desc) {
		descripcionGrafica = desc;
	}
}
