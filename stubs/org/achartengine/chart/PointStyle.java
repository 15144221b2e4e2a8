// Stand-in for AChartEngine's PointStyle: the point shapes the project names.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE, DIAMOND
}
