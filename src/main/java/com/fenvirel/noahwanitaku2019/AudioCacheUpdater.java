package com.fenvirel.noahwanitaku2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the open one, and answers SAVED or ERROR with all the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show a notification at once.
        startForeground(NotificationIds.next(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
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
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                        map.read(in);
                    }
                }
            }
            map.setPath(key, intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.PATH"));
            map.setRetained(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.fenvirel.noahwanitaku2019.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
