/*
 * Behaves like GridLayoutManager built from a context and a span count, except that it reports no
 * support for predictive item animations.
 */
package com.ts.dvdplayer.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout manager without predictive item animations, so list changes made between two
 * layouts do not trip RecyclerView's consistency check.
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returning false makes RecyclerView skip the pre-layout pass that predictive animations need.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
