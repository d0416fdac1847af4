package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

/**
 * Stand-in for AChartEngine's look of one series (see org.achartengine.ChartFactory): line colour
 * and width, point markers and the values written at the points.
 */
public class XYSeriesRenderer {

    int color = Color.BLUE;
    float lineWidth = 1;
    /**
     * A new renderer here has no point style (null), unlike AChartEngine's XYSeriesRenderer, which
     * starts with PointStyle.POINT.
     */
    PointStyle pointStyle;
    float pointStrokeWidth = 1;
    boolean fillPoints;
    boolean displayChartValues;
    float chartValuesTextSize = 10;
    float chartValuesSpacing = 5;
    Paint.Align chartValuesTextAlign = Paint.Align.CENTER;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }

    public void setChartValuesTextSize(float chartValuesTextSize) {
        this.chartValuesTextSize = chartValuesTextSize;
    }

    public void setChartValuesSpacing(float chartValuesSpacing) {
        this.chartValuesSpacing = chartValuesSpacing;
    }

    public void setChartValuesTextAlign(Paint.Align chartValuesTextAlign) {
        this.chartValuesTextAlign = chartValuesTextAlign;
    }
}
