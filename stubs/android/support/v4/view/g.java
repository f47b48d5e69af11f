/*
 * Stand-in for the support library's menu-item helper under the obfuscated name "g" that the
 * screen calls; no registry serves classes by this name. It does the real work with the
 * platform's MenuItem: b shows the refresh progress (the item's action view), a hides it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
