/*
 * Base for background lookups of track information: a subclass fetches a ShoutcastInfo from its
 * Params in doInBackground, and onPostExecute then routes the outcome on the main thread to the
 * one receiver given at construction.
 */
package com.fenvirel.noahwanitaku2019;

import android.os.AsyncTask;

/**
 * Finds a track's information off the main thread and hands it to the receiver, or tells it of
 * the failure when doInBackground returns null. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    private final TrackInfoReceiver receiver;

    protected TrackInfoTask(TrackInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            receiver.onReceiverGotTrackInfo(info);
        } else {
            receiver.onReceiverFailed();
        }
    }
}
