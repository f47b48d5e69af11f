/*
 * Any other action is ignored and gets no reply. A map registered with AudioCacheService is
 * changed in place. Otherwise a private copy is read from the file, or started empty when there is
 * no file, so the record is saved even when that cache is not loaded. The reply copies every extra
 * of the request, so the receiver can match KEY and PATH.
 */
package com.fenvirel.noahwanitaku2019;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the open one, and answers SAVED or ERROR with all the
 * request's extras.
 */
public class AudioCacheUpdater extends ForegroundCacheService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.fenvirel.noahwanitaku2019.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.KEY");
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(null);
                if (getFileStreamPath(filename).exists()) {
                    map.read(this, filename);
                }
            }
            // setPath runs first, so an earlier file of KEY is deleted. setState runs last, so a
            // listener sees the path and retained flag already set.
            map.setPath(key, intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.PATH"));
            map.setRetained(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The map is written even when it is the registered one, so the file matches memory.
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.fenvirel.noahwanitaku2019.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
