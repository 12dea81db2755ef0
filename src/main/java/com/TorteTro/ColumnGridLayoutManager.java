/*
 * A grid layout manager that can raise its column count once the RecyclerView has a width. When
 * the theme enables adaptive columns, it picks the count whose column width best matches the
 * reference width split over the caller's count. If the view is not measured yet, a one-shot
 * global layout listener redoes the calculation after layout. Since setSpanCount also overwrites
 * baseSpanCount, both adaptive paths save the base first and restore it afterwards.
 */
package com.TorteTro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is reset to empty on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The span count given by the caller, before any adaptive raise.
     */
    private int baseSpanCount;

    // Picks the column count whose column width comes closest to the reference width.
    protected final int computeSpanCount(int spanCount) {
        // With no attached view the requested count is returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not measured yet: recompute once layout has happened.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewportLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ThemeUtils.usesAdaptiveColumns(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                // Example: reference width 1000 and spanCount 2 give a target of 500. In a 1600 px
                // view, 2 columns are 800 wide (delta 300), 3 are 533 (delta 33) and 4 are 400
                // (delta 100). 100 is larger than the previous 33, so the loop stops and the
                // result is 3.
                int targetColumnWidth = ThemeUtils.getReferenceWidth(context) / spanCount;
                int newSpanCount = spanCount;
                int lastDelta = Integer.MAX_VALUE;
                int previousDelta = Integer.MAX_VALUE;
                // Tries at most nine counts, from spanCount up to spanCount + 8, and never goes
                // below the caller's count. spanCount must be above zero.
                for (int i = 0; i < 9; i++) {
                    int testSpanCount = i + spanCount;
                    int testColumnWidth = recyclerViewWidth / testSpanCount;
                    int delta = Math.abs(testColumnWidth - targetColumnWidth);
                    if (delta < lastDelta) {
                        newSpanCount = testSpanCount;
                        lastDelta = delta;
                    } else if (delta > previousDelta) {
                        break;
                    }
                    previousDelta = delta;
                }
                spanCount = newSpanCount;
            } else {
                recyclerView.getWidth();
            }
        }
        return spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        int base = baseSpanCount;
        setSpanCount(computeSpanCount(base));
        // setSpanCount overwrote the base with the computed count; restoring it keeps later
        // computations from stacking raises.
        baseSpanCount = base;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
        // Any direct call sets a new base, which the adaptive paths then undo by restoring the
        // saved value.
        baseSpanCount = spanCount;
    }

    protected final class ViewportLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ViewportLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener is removed first, so it runs only once per zero-width attempt. Before
            // Jelly Bean only the older deprecated method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int base = baseSpanCount;
            ((GridLayoutManager)(this.recyclerView.getLayoutManager())).setSpanCount(
                    computeSpanCount(base));
            baseSpanCount = base;
        }
    }
}
