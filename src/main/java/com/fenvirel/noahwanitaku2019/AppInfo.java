/*
 * Resolves the app's display name from its label resource, or from the package manager's label
 * when there is none.
 */
package com.fenvirel.noahwanitaku2019;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label, 0 when the label is plain text. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        // A resId of 0 or less falls back to the label loaded through the package manager.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
