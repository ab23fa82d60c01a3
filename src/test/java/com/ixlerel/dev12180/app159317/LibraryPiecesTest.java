/*
 * Checks three small library pieces on a 540dp-wide xhdpi screen, inside an Activity whose content
 * is a bare FrameLayout that setUp builds for each test. Two tests run ColumnGridLayoutManager
 * through spanCountAfterLayout, which attaches the RecyclerView and then lets the main looper lay
 * it out. They compare the span count before and after the layout pass, under a theme with
 * adaptive columns and under one without. The other two check that DetachingRecyclerView gives up
 * its adapter once it is removed from the window, and that GlideConfiguration sets the decode
 * format.
 */
package com.ixlerel.dev12180.app159317;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At xhdpi one dp is two pixels, so the 540dp-wide screen is 1080px, the same width that
 * spanCountAfterLayout gives the view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h800dp-xhdpi")
public class LibraryPiecesTest {

    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views added to its
        // content are attached to a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Precondition: the manager was built with two spans. Returns the count once the queued layout
     * pass has run, so a caller sees whether layout changed it.
     */
    private int spanCountAfterLayout(RecyclerView view, ColumnGridLayoutManager manager) {
        view.setLayoutManager(manager);
        // A fixed width of 1080px is what the expected counts are worked out from.
        root.addView(view, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached but not laid out yet: the count is kept until the layout pass.
        assertEquals(2, manager.getSpanCount());
        // Idling the main looper runs the layout pass that the attach queued; the count read below
        // is the one layout chose.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void adaptiveThemePicksTheCountClosestToTheReferenceColumns() {
        // The theme's reference width is 360dp, 720px at xhdpi: two columns of 360px fit 1080px
        // best as three.
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, R.style.AppTheme);
        RecyclerView view = new RecyclerView(themed);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(themed, 2);
        assertEquals(3, spanCountAfterLayout(view, manager));

        // Attached again, the grid keeps its count.
        root.removeView(view);
        // Re-adding triggers a new attach and layout, which must not recompute the count or reset
        // it to 2.
        root.addView(view);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void themeWithoutAdaptiveColumnsKeepsTheCount() {
        // A fresh theme with only Theme.AppCompat applied. getTheme hands it out in place of the
        // activity's own theme, so the manager reads this one.
        final Resources.Theme theme = activity.getResources().newTheme();
        theme.applyStyle(android.support.v7.appcompat.R.style.Theme_AppCompat, true);
        ContextWrapper themed = new ContextWrapper(activity) {
            @Override
            public Resources.Theme getTheme() {
                return theme;
            }
        };
        RecyclerView view = new RecyclerView(themed);
        assertEquals(2, spanCountAfterLayout(view, new ColumnGridLayoutManager(themed, 2)));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // No rows are needed, because the test only checks whether an adapter is set.
                return 0;
            }
        });
        root.addView(view);
        assertNotNull(view.getAdapter());
        // Removal takes the view out of the window, which is the moment the adapter must be
        // dropped.
        root.removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void glideConfigurationDecodesInArgb8888() throws Exception {
        GlideBuilder builder = new GlideBuilder(activity);
        new GlideConfiguration().applyOptions(activity, builder);
        // The builder's format is read from its private field by reflection. If the library
        // renames the field, getDeclaredField throws NoSuchFieldException and the test fails.
        java.lang.reflect.Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
