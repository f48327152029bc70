/*
 * A RecyclerView whose layout manager is chosen by span count. setSpanCount installs a new grid or
 * staggered layout manager and records the count that getSpanCount reports.
 */
package com.ts.dvdplayer.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AutoFitRecyclerView extends RecyclerView {

    private RecyclerView.LayoutManager mManager;

    /** Span count of the current layout manager */
    private int mSpanCount = 1;

    public AutoFitRecyclerView(Context context) {
        this(context, null);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSpanCount(int spanCount) {
        setSpanCount(spanCount, false);
    }

    /**
     * Each call builds a new layout manager that replaces the previous one. mSpanCount changes
     * only here, so it stays 1 until the first call.
     */
    public void setSpanCount(int spanCount, boolean staggered) {
        if (staggered) {
            // 1 = vertical orientation
            mManager = new NpaStaggeredLayoutManager(spanCount, 1);
        } else {
            mManager = new NpaGridLayoutManager(getContext(), spanCount);
        }
        mSpanCount = spanCount;
        setLayoutManager(mManager);
    }

    /**
     * Returns the stored count, not a value read back from the layout manager.
     */
    public int getSpanCount() {
        return mSpanCount;
    }
}
