// Stand-in for AChartEngine's XYSeriesRenderer: a series renderer with a point style. The bar
// chart, the only chart type here, does not draw points.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private static final long serialVersionUID = 1L;

    private boolean fillPoints;
    private PointStyle pointStyle;

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }
}
