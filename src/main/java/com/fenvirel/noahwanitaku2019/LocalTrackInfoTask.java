/*
 * Reports empty stream info for web tracks and readable local files, and null for anything else,
 * through the TrackInfoTask receiver.
 */
package com.fenvirel.noahwanitaku2019;

import android.net.Uri;
import android.webkit.URLUtil;

import java.io.File;

/**
 * A local file or a web track that is not a live stream has no stream information: empty() for
 * an http(s) uri, and for a file when it can be read.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {

    public LocalTrackInfoTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String path = Uri.parse(uris[0]).getPath();
        return URLUtil.isNetworkUrl(uris[0]) || path != null && new File(path).canRead() ? ShoutcastInfo.empty() : null;
    }
}
