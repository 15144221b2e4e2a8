// Stand-in for AChartEngine's ChartFactory: builds the Intent that opens GraphicalActivity on a
// bar chart. The chart data travels as Serializable extras under the keys below.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {

    public static final String DATASET = "dataset";
    public static final String RENDERER = "renderer";
    public static final String TITLE = "title";

    private ChartFactory() {
    }

    /** The same as the five-argument form without an activity title (no title bar). */
    public static Intent getBarChartIntent(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return getBarChartIntent(context, dataset, renderer, type, null);
    }

    /**
     * The type is always DEFAULT, the only one there is.
     *
     * @throws IllegalArgumentException if dataset and renderer do not have as many series */
    public static Intent getBarChartIntent(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type, String activityTitle) {
        if (dataset == null || renderer == null
                || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer must be non-null and have the same number of series");
        }
        Intent intent = new Intent(context, GraphicalActivity.class);
        intent.putExtra(DATASET, dataset);
        intent.putExtra(RENDERER, renderer);
        intent.putExtra(TITLE, activityTitle);
        return intent;
    }
}
