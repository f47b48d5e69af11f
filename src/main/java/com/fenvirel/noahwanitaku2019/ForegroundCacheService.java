/*
 * Base class for IntentServices that enter the foreground in onCreate, before any intent is
 * handled. Each creation takes a fresh notification id from NotificationIds and uses the
 * "audio_cache" channel.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService that AudioCacheService starts as a foreground service, so it shows a
 * notification as soon as it is created.
 */
abstract class ForegroundCacheService extends IntentService {

    ForegroundCacheService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NotificationIds.next(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }
}
