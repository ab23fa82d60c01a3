/*
 * Opens the launcher screen through ScreenRun, walks its view tree to print each visible non-empty
 * text, then renders the whole decor view into a bitmap and writes it as a PNG. The screen is
 * opened first because both the printout and the drawing need its laid-out views, and the run is
 * closed only after the image is on disk.
 */
package com.ixlerel.dev12180.app159317;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: the launcher activity under Robolectric, its services bound and started as
 * Android does (see ScreenRun). Prints the texts the screen shows and draws it to
 * target/app-start.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ScreenRun run = new ScreenRun();
        Audioplayer_1580952571_2b1ac8b5aa screen = run.open();
        View decor = screen.getWindow().getDecorView();
        System.out.println("The screen shows:");
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size, so the screen must already be measured
        // and laid out by open(); a width or height of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
        run.close();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children, so text inside a hidden
        // container is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed along with plain texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Depth first, children in index order, so the texts come out in layout-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
