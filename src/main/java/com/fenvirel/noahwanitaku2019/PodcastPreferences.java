/*
 * Preference lookups; the player type is fixed and does not depend on the context passed in.
 */
package com.fenvirel.noahwanitaku2019;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one player, which streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
