package com.fenvirel.noahwanitaku2019;

import android.net.Uri;

import java.io.File;

/** A local file has no stream information: empty() when the file can be read. */
public class LocalTrackInfoTask extends TrackInfoTask<String> {

    public LocalTrackInfoTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String path = Uri.parse(uris[0]).getPath();
        return path != null && new File(path).canRead() ? ShoutcastInfo.empty() : null;
    }
}
