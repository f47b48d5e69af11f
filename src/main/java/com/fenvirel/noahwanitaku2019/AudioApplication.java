/*
 * Gives NetworkChecker the application context when the process starts, before any activity or
 * service is created.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.Application;

/** Hands the application context to NetworkChecker. */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.setContext(this);
    }
}
