/*
 * Stand-in for the ad service, which is not part of this app: it shows no ads and hides the ad
 * container.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * A null container is left as it is, and the activity is never read.
     */
    public static void showAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * This has no effect, so callers may call it on every restart.
     */
    public static void onActivityRestart() {
    }
}
