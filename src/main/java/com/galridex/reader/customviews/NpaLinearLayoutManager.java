/*
 * Turns off predictive item animations for a RecyclerView while keeping the ordinary linear
 * layout. Everything else is inherited unchanged.
 */
package com.galridex.reader.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A LinearLayoutManager without predictive item animations. Lists whose adapter is replaced
 * or refilled while a layout is pending then do not fail with an inconsistency error.
 */
public class NpaLinearLayoutManager extends LinearLayoutManager {

    public NpaLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false makes RecyclerView skip its pre-layout pass for predictive animations.
        return false;
    }
}
