package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Stand-in for AChartEngine 1.2.0 (org.achartengine, not served here): only the line chart the
 * assessment report draws. The view draws each series as a polyline with point markers over
 * labelled axes; interaction settings (zoom, pan, clicks) are accepted and ignored.
 */
public final class ChartFactory {

    private ChartFactory() {
    }

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
