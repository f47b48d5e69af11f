/*
 * Repeats an action on the main thread through a runnable that posts itself again every
 * intervalMillis via a main-looper Handler. The caller sets running, posts runnable once, and
 * clears running to stop the repeats.
 */
package com.fenvirel.noahwanitaku2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is set: the runnable posts
 * itself again after each run. The caller posts it first and clears running to stop.
 */
public class BlinkHelper {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long intervalMillis = 500;
    public boolean running;

    public BlinkHelper(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // This is checked after the action runs, so a post already pending still runs the
                // action once more after running is cleared.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
