/*
 * Checks off the main thread that an asset yields at least one byte, and hands back
 * ShoutcastInfo.empty() on success or null otherwise.
 */
package com.fenvirel.noahwanitaku2019;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** An app asset has no stream information: empty() when the asset can be read. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... assets) {
        // Only assets[0] is read, and try-with-resources closes both the descriptor and its
        // stream.
        try (AssetFileDescriptor asset = assets[0]; InputStream in = asset.createInputStream()) {
            return in.read() >= 0 ? ShoutcastInfo.empty() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
