/*
 * Formats milliseconds as minutes and seconds, cutting leftover milliseconds; minutes never roll
 * over into hours, so an hour is "60:00".
 */
package com.fenvirel.noahwanitaku2019;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", for example 83000 as "1:23". */
    public static String format(int milliseconds) {
        // Integer division drops the remainder: 83999 gives 83 seconds, still "1:23".
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
