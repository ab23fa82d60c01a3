package com.ixlerel.dev12180.app159317;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the app's screens: sets the screen's layout and puts a toolbar above it, themed by the
 * theme's toolbar_theme, as the action bar. Screens name their layout, toolbar and parents through
 * the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one can go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** The toolbar's colours are known: its background (-1 for none) and its text colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called when ads held back at start may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            int themeResId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            Toolbar toolbar = new Toolbar(themeResId != 0 ? ThemeAttributes.getThemeContext(this, themeResId) : this);
            toolbar.setBackgroundColor(ThemeAttributes.getColor(this, R.attr.colorPrimary));
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            View screen = content.getChildAt(0);
            content.removeView(screen);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            content.addView(column);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Once the screen has built its views, it gets the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int themeResId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            Context toolbarContext = themeResId != 0 ? ThemeAttributes.getThemeContext(this, themeResId) : this;
            onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), ThemeAttributes.getTextColor(toolbarContext));
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes the screen's options menu; true shows it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    /** Tells whether a screen's parent, one of the classes it lists, is a screen of this app. */
    static class ParentChecker {

        boolean isParentReachable(Activity activity, String style) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
