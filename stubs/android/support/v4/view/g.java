// Stand-in for the support library's MenuItemCompat under its shipped obfuscated name, which no
// package serves: it hands on to the real android.support.v4.view.MenuItemCompat. A menu item
// with an action layout shows it (a spinner) while expanded.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** expandActionView */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** collapseActionView */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
