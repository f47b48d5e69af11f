/*
 * Writes to disk a cache map that AudioCacheService already holds in memory. A FILENAME with no
 * registered map gives ERROR without touching any file. The reply's action is the broadcast prefix
 * plus SAVED or ERROR, and it carries the FILENAME back.
 */
package com.fenvirel.noahwanitaku2019;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file of the app's private files and
 * answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends ForegroundCacheService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // The failure is only printed, and the broadcast still goes out as ERROR.
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.fenvirel.noahwanitaku2019.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
