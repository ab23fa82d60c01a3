package com.ixlerel.dev12180.app159317;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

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

    /** The style a theme attribute points to, such as the toolbar's theme; 0 when it is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context with the given style laid over its theme. */
    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** A colour attribute of the context's theme; 0 when it is not set. */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed by the theme's disabled alpha, as controls that are off are drawn. */
    public static int getInactiveColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            int alpha = Math.round(Color.alpha(color) * values.getFloat(0, 0.5f));
            return (color & 0x00FFFFFF) | (alpha << 24);
        } finally {
            values.recycle();
        }
    }
}
