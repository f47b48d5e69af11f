/*
 * Each request runs on the IntentService worker thread, one at a time. A missing FILENAME or
 * absent file ends as FILE_NOT_FOUND. A read failure, including an unknown format version or state
 * name, ends as ERROR. The reply's action is the broadcast prefix plus that result, and
 * MERGE_AND_DELETE is not acted on here, only echoed for the receiver.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file of the app's private files into an AudioCacheMap, registers the map under
 * the file name with AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
        String result;
        // getFileStreamPath checks the same private-files location that map.read opens.
        if (filename == null || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The map is fresh and has no delete callback, and it is registered only after read
            // succeeds, so a failed read never leaves a half-filled map registered.
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.read(this, filename);
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.fenvirel.noahwanitaku2019.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME", filename);
        done.putExtra("com.fenvirel.noahwanitaku2019.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
