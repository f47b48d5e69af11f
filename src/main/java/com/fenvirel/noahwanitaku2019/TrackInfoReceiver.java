/*
 * Callback for a track information lookup: either the result or a failure.
 */
package com.fenvirel.noahwanitaku2019;

public interface TrackInfoReceiver {
    void onReceiverGotTrackInfo(ShoutcastInfo shoutcastInfo);

    void onReceiverFailed();
}
