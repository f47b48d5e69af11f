/*
 * Static helpers that resolve attributes of a given context's theme into colours or resource ids,
 * keeping no state and building a fresh TypedValue or TypedArray for each call. The colour lookups
 * follow references through to the final value, while getAttrResourceId stops at the reference, so
 * the resource id itself comes back. getThemeContext wraps a context so that later lookups through
 * it see another theme.
 */
package com.fenvirel.noahwanitaku2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** 0 when the theme does not set the attribute. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Gives 0 when the theme leaves the attribute unset.
        int color = values.getColor(0, 0);
        // Returns the array to the system pool; it must not be read after this.
        values.recycle();
        return color;
    }

    public static int getAccentColor(Context context, int defaultColor) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true) ? value.data : defaultColor;
    }
}
