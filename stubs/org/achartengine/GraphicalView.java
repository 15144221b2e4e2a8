// Stand-in for AChartEngine's GraphicalView: a View that draws a chart over its whole area.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.chart.BarChart;

public class GraphicalView extends View {

    private final BarChart chart;

    public GraphicalView(Context context, BarChart chart) {
        super(context);
        this.chart = chart;
    }

    public BarChart getChart() {
        return chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, getWidth(), getHeight());
    }
}
