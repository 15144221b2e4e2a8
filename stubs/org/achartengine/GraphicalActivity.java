// Stand-in for AChartEngine's GraphicalActivity: shows the chart that ChartFactory put in the
// Intent (dataset, renderer and activity title extras).
package org.achartengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalActivity extends Activity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // AChartEngine sends the chart as one extra; this stub builds a BarChart from two extras,
        // closing if either is missing.
        XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) intent.getSerializableExtra(ChartFactory.DATASET);
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) intent.getSerializableExtra(ChartFactory.RENDERER);
        if (dataset == null || renderer == null) {
            finish();
            return;
        }
        String title = intent.getStringExtra(ChartFactory.TITLE);
        if (title == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        setContentView(new GraphicalView(this, new BarChart(dataset, renderer)));
    }
}
