package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.SparseArray;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for AChartEngine's look of a whole chart (see org.achartengine.ChartFactory), and the
 * drawing of a line chart with it (draw): backgrounds, the y axis with its labels, the x text
 * labels, the series and a legend. The stand-in draws a still, horizontal chart without titles,
 * grid or numeric x labels, so those settings and the zoom, pan, click and scroll ones are
 * accepted and have no effect.
 */
public class XYMultipleSeriesRenderer {

    /** Chart orientation; the stand-in draws HORIZONTAL. */
    public enum Orientation {
        HORIZONTAL
    }

    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private final SparseArray<String> xTextLabels = new SparseArray<>();
    private final Paint paint = new Paint();
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int legendHeight = 0;
    private int yLabels = 5;
    private float yLabelsPadding = 0;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    private Typeface typeface = Typeface.DEFAULT;
    private boolean antialiasing = true;
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMax = Double.NaN;
    private int backgroundColor = Color.BLACK;
    private int marginsColor = Color.TRANSPARENT;
    private boolean applyBackgroundColor;
    /** top, left, bottom, right in pixels. */
    private int[] margins = new int[]{20, 30, 10, 20};
    /** The plot area and the value ranges of the last draw. */
    private float left;
    private float top;
    private float plotWidth;
    private float plotHeight;
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put((int) Math.round(x), text);
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setLegendHeight(int height) {
        legendHeight = height;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setYLabelsPadding(float padding) {
        yLabelsPadding = padding;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setTextTypeface(String familyName, int style) {
        typeface = Typeface.create(familyName, style);
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    // Accepted and not drawn (see the class comment).
    public void setOrientation(Orientation orientation) {
    }

    public void setChartTitle(String title) {
    }

    public void setXTitle(String title) {
    }

    public void setYTitle(String title) {
    }

    public void setChartTitleTextSize(float size) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setXLabels(int count) {
    }

    public void setShowGrid(boolean show) {
    }

    public void setShowGridX(boolean show) {
    }

    public void setShowGridY(boolean show) {
    }

    public void setFitLegend(boolean fit) {
    }

    public void setBarSpacing(double spacing) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setExternalZoomEnabled(boolean enabled) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setClickEnabled(boolean enabled) {
    }

    public void setInScroll(boolean inScroll) {
    }

    /**
     * Draws the dataset: the backgrounds, the y labels from the lowest value (at most 0) to
     * yAxisMax (else the highest value), the x text labels, each series as a polyline with its
     * markers and values, and a legend of the series titles.
     */
    public void draw(Canvas canvas, XYMultipleSeriesDataset dataset, int width, int height) {
        // The public renderer only holds settings, and AChartEngine's chart classes draw the
        // chart; this stub draws it itself. measure must come first, because toX and toY read the
        // plot area and ranges that it stores.
        measure(dataset, width, height);
        paint.reset();
        paint.setAntiAlias(antialiasing);
        paint.setTypeface(typeface);
        if (applyBackgroundColor) {
            canvas.drawColor(marginsColor);
            paint.setColor(backgroundColor);
            canvas.drawRect(left, top, left + plotWidth, top + plotHeight, paint);
        }
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, top, left, top + plotHeight, paint);
        canvas.drawLine(left, top + plotHeight, left + plotWidth, top + plotHeight, paint);
        paint.setTextSize(labelsTextSize);
        paint.setTextAlign(yLabelsAlign);
        for (int i = 0; i <= yLabels && yLabels > 0; i++) {
            double value = minY + (maxY - minY) * i / yLabels;
            canvas.drawText(format(value), left - yLabelsPadding, toY(value) + labelsTextSize / 3, paint);
        }
        paint.setTextAlign(xLabelsAlign);
        for (int i = 0; i < xTextLabels.size(); i++) {
            canvas.drawText(xTextLabels.valueAt(i), toX(xTextLabels.keyAt(i)), top + plotHeight + labelsTextSize + 4, paint);
        }
        for (int i = 0; i < dataset.getSeriesCount() && i < seriesRenderers.size(); i++) {
            drawSeries(canvas, dataset.getSeriesAt(i), seriesRenderers.get(i), i, height);
        }
    }

    private void measure(XYMultipleSeriesDataset dataset, int width, int height) {
        minX = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        // The y range always includes 0: values 3, 5 and 8 with no yAxisMax give 0 to 8, and the
        // default 5 y labels then draw 0, 1.6, 3.2, 4.8, 6.4 and 8.
        minY = 0;
        maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            for (int j = 0; j < series.getItemCount(); j++) {
                minX = Math.min(minX, series.getX(j));
                maxX = Math.max(maxX, series.getX(j));
                minY = Math.min(minY, series.getY(j));
                maxY = Math.max(maxY, series.getY(j));
            }
        }
        minX = Double.isNaN(xAxisMin) ? (minX == Double.MAX_VALUE ? 0 : minX) : xAxisMin;
        // With the axis limits unset, a lone point at x 2 gives the range 2 to 3, and an empty
        // dataset gives 0 to 1 on both axes, so toX and toY do not divide by zero.
        maxX = Double.isNaN(xAxisMax) ? Math.max(maxX, minX + 1) : xAxisMax;
        maxY = Double.isNaN(yAxisMax) ? maxY : yAxisMax;
        maxY = maxY > minY ? maxY : minY + 1;
        left = margins[1];
        top = margins[0];
        plotWidth = Math.max(1, width - margins[1] - margins[3]);
        // The room below the plot is the larger of legendHeight and legendTextSize +
        // labelsTextSize + 8; with the defaults, a height of 300 and the default margins, 300 - 20
        // - 10 - 30 leaves 240.
        plotHeight = Math.max(1, height - margins[0] - margins[2] - Math.max(legendHeight, legendTextSize + labelsTextSize + 8));
    }

    private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer look, int index, int height) {
        Path line = new Path();
        for (int i = 0; i < series.getItemCount(); i++) {
            if (i == 0) {
                line.moveTo(toX(series.getX(i)), toY(series.getY(i)));
            } else {
                line.lineTo(toX(series.getX(i)), toY(series.getY(i)));
            }
        }
        paint.setColor(look.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(look.lineWidth);
        canvas.drawPath(line, paint);
        for (int i = 0; i < series.getItemCount(); i++) {
            float x = toX(series.getX(i));
            float y = toY(series.getY(i));
            if (look.pointStyle == PointStyle.CIRCLE) {
                paint.setStyle(look.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(look.pointStrokeWidth);
                canvas.drawCircle(x, y, look.pointStrokeWidth + 3, paint);
            }
            if (look.displayChartValues) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(look.chartValuesTextSize);
                paint.setTextAlign(look.chartValuesTextAlign);
                canvas.drawText(format(series.getY(i)), x, y - look.chartValuesSpacing, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(legendTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        // Legends sit half a plot width apart on the bottom margin line.
        canvas.drawText(series.getTitle(), left + index * plotWidth / 2, height - margins[2], paint);
    }

    private float toX(double x) {
        return (float) (left + (x - minX) / (maxX - minX) * plotWidth);
    }

    private float toY(double y) {
        return (float) (top + plotHeight - (y - minY) / (maxY - minY) * plotHeight);
    }

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
    }
}
