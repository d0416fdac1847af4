package org.achartengine.chart;

/**
 * Stand-in for AChartEngine's point marker styles (see org.achartengine.ChartFactory): the one the
 * report uses.
 */
public enum PointStyle {
    CIRCLE
}
