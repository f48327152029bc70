/*
 * Behaves like StaggeredGridLayoutManager with the given span count and orientation, except that
 * it reports no support for predictive item animations.
 */
package com.ts.dvdplayer.widget;

import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Staggered grid layout manager without predictive item animations, so list changes made between
 * two layouts do not trip RecyclerView's consistency check.
 */
public class NpaStaggeredLayoutManager extends StaggeredGridLayoutManager {

    public NpaStaggeredLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    /**
     * Returning false makes RecyclerView skip the pre-layout pass that predictive animations need.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
