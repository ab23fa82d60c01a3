package com.ixlerel.dev12180.app159317;

import android.content.Context;

/** Facts about the app that screens show. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The app's own colour: its theme's colorPrimary. */
    public static int getDefaultColor(Context context) {
        return ThemeAttributes.getColor(context, R.attr.colorPrimary);
    }

    /** The app's name as the launcher shows it; the colour plays no part in it. */
    public static String getName(Context context, int defaultColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
