// Stand-in for AChartEngine's XYMultipleSeriesRenderer: titles, axis ranges, label counts and
// colours of a chart, plus one series renderer per series. An axis bound left unset is NaN.
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private String chartTitle = "";
    private String xTitle = "";
    private String yTitle = "";
    private int xLabels = 5;
    private int yLabels = 5;
    /**
     * AChartEngine marks an unset bound with a sentinel and offers isMinXSet() and the like to
     * test it; this stub uses NaN and has no such test, so BarChart here checks isNaN.
     */
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    private boolean displayChartValues;
    private boolean showGrid;
    private boolean applyBackgroundColor;
    private int backgroundColor = Color.BLACK;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;

    public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized int getSeriesRendererCount() {
        return renderers.size();
    }

    public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setXTitle(String xTitle) {
        this.xTitle = xTitle;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setYTitle(String yTitle) {
        this.yTitle = yTitle;
    }

    public String getYTitle() {
        return yTitle;
    }

    /** About how many labels the x axis shows; 0 shows none. */
    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public int getXLabels() {
        return xLabels;
    }

    /** About how many labels the y axis shows; 0 shows none. */
    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setXAxisMin(double xAxisMin) {
        this.xAxisMin = xAxisMin;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double xAxisMax) {
        this.xAxisMax = xAxisMax;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double yAxisMin) {
        this.yAxisMin = yAxisMin;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double yAxisMax) {
        this.yAxisMax = yAxisMax;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    /** The background colour is painted only while this is true. */
    public void setApplyBackgroundColor(boolean applyBackgroundColor) {
        this.applyBackgroundColor = applyBackgroundColor;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setAxesColor(int axesColor) {
        this.axesColor = axesColor;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setLabelsColor(int labelsColor) {
        this.labelsColor = labelsColor;
    }

    public int getLabelsColor() {
        return labelsColor;
    }
}
