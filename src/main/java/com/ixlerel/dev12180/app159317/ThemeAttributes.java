package com.ixlerel.dev12180.app159317;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads the app's own attributes from a context's theme.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** Whether grids choose their column count from the width of the screen. */
    public static boolean isAdaptiveColumns(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {R.attr.adaptive_columns});
        try {
            return values.getBoolean(0, false);
        } finally {
            values.recycle();
        }
    }

    /** The width in pixels that a grid's columns are meant to fill; never below 1. */
    public static int getReferenceWidth(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {R.attr.reference_width});
        try {
            return Math.max(1, values.getDimensionPixelSize(0, context.getResources().getDisplayMetrics().widthPixels));
        } finally {
            values.recycle();
        }
    }
}
