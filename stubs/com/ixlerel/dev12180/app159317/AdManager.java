// Stand-in for the app's ad service, which no package serves: it shows no ads and leaves the
// ad container empty, so the screen runs without an ad network.
package com.ixlerel.dev12180.app159317;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the container; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads paused while the screen was away. */
    public static void resume() {
    }
}
