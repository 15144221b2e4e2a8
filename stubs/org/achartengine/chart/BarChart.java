// Stand-in for AChartEngine's BarChart: draws the series of a dataset as bars on a Canvas, with
// the chart title, axis titles, axes, labels, optional grid, optional bar values and a legend.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BarChart {

    /** The only type: the bars of the series stand side by side around each x value. */
    public enum Type {
        /**
         * AChartEngine's BarChart.Type also offers STACKED; this stub has only DEFAULT, so
         * side-by-side bars are the only layout it can draw.
         */
        DEFAULT
    }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    private float left, top, right, bottom;
    private double minX, maxX, minY, maxY;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * AChartEngine's charts draw into a given rectangle with the caller's Paint and take text
     * sizes and margins from the renderer; this stub draws from the canvas origin with its own
     * Paint and scales text and margins to the view, e.g. a 1080 by 1920 view gives a text size of
     * 1080 / 32 = 33.75.
     */
    public void draw(Canvas canvas, int width, int height) {
        XYMultipleSeriesRenderer r = renderer;
        if (r.isApplyBackgroundColor()) {
            canvas.drawColor(r.getBackgroundColor());
        }
        float text = Math.max(10f, Math.min(width, height) / 32f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(text);

        left = text * 4.5f;
        top = text * 3f;
        right = width - text;
        bottom = height - text * 5.5f;
        computeRanges();

        // Grid and labels
        paint.setTextAlign(Paint.Align.CENTER);
        for (double x : ticks(minX, maxX, r.getXLabels())) {
            float px = toPxX(x);
            if (r.isShowGrid()) {
                drawGridLine(canvas, paint, px, top, px, bottom);
            }
            paint.setColor(r.getLabelsColor());
            canvas.drawText(format(x), px, bottom + text * 1.2f, paint);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        for (double y : ticks(minY, maxY, r.getYLabels())) {
            float py = toPxY(y);
            if (r.isShowGrid()) {
                drawGridLine(canvas, paint, left, py, right, py);
            }
            paint.setColor(r.getLabelsColor());
            canvas.drawText(format(y), left - text * 0.3f, py + text / 3f, paint);
        }

        // Bars, clipped to the plot area, then the values of the bars that are in range
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        drawBars(canvas, paint, false, text);
        canvas.restore();
        if (r.isDisplayChartValues()) {
            drawBars(canvas, paint, true, text);
        }

        // Axes
        paint.setColor(r.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // Titles
        paint.setColor(r.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(orEmpty(r.getXTitle()), (left + right) / 2, bottom + text * 2.6f, paint);
        canvas.save();
        canvas.rotate(-90, text * 1.2f, (top + bottom) / 2);
        canvas.drawText(orEmpty(r.getYTitle()), text * 1.2f, (top + bottom) / 2, paint);
        canvas.restore();
        paint.setTextSize(text * 1.3f);
        canvas.drawText(orEmpty(r.getChartTitle()), width / 2f, text * 1.8f, paint);

        // Legend: a colour square and the title of each series
        paint.setTextSize(text);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = left;
        float y = bottom + text * 4.4f;
        // AChartEngine draws the legend only while the renderer's showLegend setting is on; this
        // stub always draws it and has no such setting.
        for (int s = 0; s < seriesCount(); s++) {
            paint.setColor(r.getSeriesRendererAt(s).getColor());
            canvas.drawRect(x, y - text * 0.8f, x + text * 0.8f, y, paint);
            paint.setColor(r.getLabelsColor());
            String title = orEmpty(dataset.getSeriesAt(s).getTitle());
            canvas.drawText(title, x + text * 1.2f, y, paint);
            x += text * 2.5f + paint.measureText(title);
        }
    }

    private int seriesCount() {
        return Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
    }

    /** Draws each bar, or with values set the value over each bar that is inside the plot. */
    private void drawBars(Canvas canvas, Paint paint, boolean values, float text) {
        int count = seriesCount();
        float group = Math.min((float) (smallestStep() * (right - left) / (maxX - minX)), right - left) * 0.8f;
        float barWidth = count > 0 ? group / count : group;
        float base = toPxY(Math.max(minY, Math.min(maxY, 0)));
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            paint.setColor(renderer.getSeriesRendererAt(s).getColor());
            for (int i = 0; i < series.getItemCount(); i++) {
                float barLeft = toPxX(series.getX(i)) - group / 2 + s * barWidth;
                float barTop = toPxY(series.getY(i));
                float middle = barLeft + barWidth / 2;
                if (!values) {
                    canvas.drawRect(barLeft, Math.min(barTop, base), barLeft + barWidth, Math.max(barTop, base), paint);
                } else if (middle >= left && middle <= right && barTop >= top - 1 && barTop <= bottom + 1) {
                    float offset = series.getY(i) >= 0 ? -text * 0.3f : text;
                    canvas.drawText(format(series.getY(i)), middle, barTop + offset, paint);
                }
            }
        }
    }

    /** Axis ranges from the renderer; a bound left unset comes from the data. */
    private void computeRanges() {
        double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE;
        double dataMinY = 0, dataMaxY = 0;
        boolean any = false;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                any = true;
                dataMinX = Math.min(dataMinX, series.getX(i));
                dataMaxX = Math.max(dataMaxX, series.getX(i));
                dataMinY = Math.min(dataMinY, series.getY(i));
                dataMaxY = Math.max(dataMaxY, series.getY(i));
            }
        }
        if (!any) {
            dataMinX = 0;
            dataMaxX = 1;
        }
        // Half a step of room on each side so the outer bars are whole; bars grow from 0.
        double half = smallestStep() / 2;
        minX = Double.isNaN(renderer.getXAxisMin()) ? dataMinX - half : renderer.getXAxisMin();
        maxX = Double.isNaN(renderer.getXAxisMax()) ? dataMaxX + half : renderer.getXAxisMax();
        minY = Double.isNaN(renderer.getYAxisMin()) ? dataMinY : renderer.getYAxisMin();
        maxY = Double.isNaN(renderer.getYAxisMax()) ? dataMaxY : renderer.getYAxisMax();
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }
    }

    /** The smallest distance between two different x values of a series, 1 if there is none. */
    private double smallestStep() {
        double step = Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 1; i < series.getItemCount(); i++) {
                double d = Math.abs(series.getX(i) - series.getX(i - 1));
                if (d > 0) {
                    step = Math.min(step, d);
                }
            }
        }
        return step == Double.MAX_VALUE ? 1 : step;
    }

    private float toPxX(double x) {
        return (float) (left + (x - minX) / (maxX - minX) * (right - left));
    }

    private float toPxY(double y) {
        return (float) (bottom - (y - minY) / (maxY - minY) * (bottom - top));
    }

    private void drawGridLine(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
        paint.setColor(renderer.getAxesColor());
        paint.setAlpha(70);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /** About count values between min and max, on a step of 1, 2 or 5 times a power of ten. */
    private static List<Double> ticks(double min, double max, int count) {
        List<Double> values = new ArrayList<Double>();
        if (count <= 0 || max <= min) {
            return values;
        }
        double raw = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude * 10;
        for (double m : new double[] { 1, 2, 5 }) {
            if (m * magnitude >= raw) {
                step = m * magnitude;
                break;
            }
        }
        double first = Math.ceil(min / step) * step;
        for (int i = 0; first + i * step <= max + step * 1e-9; i++) {
            values.add(first + i * step);
        }
        return values;
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    private static String format(double value) {
        return new DecimalFormat("#,##0.##").format(value);
    }
}
