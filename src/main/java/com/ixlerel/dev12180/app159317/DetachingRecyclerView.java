/*
 * A RecyclerView that swaps in a null adapter after it is detached from its window; its three
 * constructors only pass their arguments on to RecyclerView.
 */
package com.ixlerel.dev12180.app159317;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Drops its adapter once the view leaves the window.
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true as the second argument removes and recycles the views already shown instead
        // of keeping them for the next adapter.
        swapAdapter(null, true);
    }
}
