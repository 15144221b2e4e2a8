// Stand-in for AChartEngine's CategorySeries: values in order, turned into an XYSeries whose
// x values are 1, 2, 3, ...
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategorySeries implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final List<Double> values = new ArrayList<Double>();

    public CategorySeries(String title) {
        this.title = title;
    }

    public synchronized void add(double value) {
        values.add(value);
    }

    public synchronized XYSeries toXYSeries() {
        XYSeries series = new XYSeries(title);
        for (int i = 0; i < values.size(); i++) {
            series.add(i + 1, values.get(i));
        }
        return series;
    }
}
