/*
 * Picks a grid span count that fits the RecyclerView's actual width. When the theme enables
 * adaptive columns, computeSpanCount searches upward from the current span count for the column
 * count whose width is closest to a target width. It runs on attach, and again after the first
 * layout if the view had no width yet. The overriding setSpanCount keeps the spanCount field equal
 * to the value last applied.
 */
package com.ixlerel.dev12180.app159317;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak so the layout manager does not keep a detached view alive; computeSpanCount returns its
     * argument unchanged while this is empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    private int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
        this.baseSpanCount = spanCount;
    }

    /**
     * One-shot listener: it unregisters itself before recomputing, so it runs only once per
     * registration.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View target = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of zero means the view has not been measured, so the column search would be
        // meaningless.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recompute once the layout is done.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeAttributes.isAdaptiveColumns(context)) {
            int maxDeviance = Integer.MAX_VALUE;
            int minDeviance = Integer.MAX_VALUE;
            int screenResolution = recyclerView.getWidth();
            // Example: reference width 1200 and base span count 3 give a target of 400 px. On a
            // 1000 px view starting at 2: 500 (off by 100), 333 (off by 67), then 250 (off by 150)
            // stops the loop, so the result is 3.
            int targetColumnWidth = ThemeAttributes.getReferenceWidth(context) / baseSpanCount;
            int result = spanCount;
            // Try the next nine span counts and keep the one whose column
            // width is closest to the target column width.
            int maxSpanCount = spanCount + 9;
            for (int i = spanCount; i < maxSpanCount; i++) {
                int output = screenResolution / i;
                int deviance = output - targetColumnWidth;
                deviance = Math.abs(deviance);
                if (deviance < minDeviance) {
                    minDeviance = deviance;
                    result = i;
                } else {
                    // Once the deviance grows again, the column width has passed the target, so
                    // further counts only get worse.
                    if (deviance > maxDeviance) {
                        break;
                    }
                }
                // Holds the previous step's deviance, not a running maximum.
                maxDeviance = deviance;
            }
            spanCount = result;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // computeSpanCount and SpanCountUpdater start from this field, so it must track every span
        // count change.
        this.spanCount = spanCount;
    }

}
