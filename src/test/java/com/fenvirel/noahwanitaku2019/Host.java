package com.fenvirel.noahwanitaku2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part for the app under Robolectric, in a new process each time:
 * the screen's bindService reaches the real AudioService and AudioCacheService, each started
 * intent is handed to the one instance of its real service (an IntentService works it off on its
 * own worker thread), and AsyncTasks run where they are executed. MediaPlayer plays every source
 * as a track of TRACK_MILLIS.
 */
final class Host {

    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    ActivityController<Audio568068> controller;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // What a new process starts with.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioMaps", null);
        Audio568068_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audio = (AudioService) service(AudioService.class.getName());
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
        Intent audioBind = new Intent("com.fenvirel.noahwanitaku2019.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind, audioBind.getComponent(), audio.onBind(audioBind));
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(cacheBind));
    }

    @SuppressWarnings("unchecked")
    Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    Audio568068 launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio568068.class, intent).setup();
        settle();
        return controller.get();
    }

    Audio568068 launch() {
        return launch(new Intent(app, Audio568068.class));
    }

    /** The screen's playlist, as its list shows it. */
    static Playlist playlist(Audio568068 activity) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    /** Ends the screen as a user leaving it does. */
    void finish() {
        controller.pause().stop().destroy();
        settle();
    }

    /** Hands the intent to its service without waiting for an IntentService's worker. */
    Service start(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Delivers started intents and posted work until nothing is left. */
    void settle() {
        for (int round = 0; round < 100; ++round) {
            idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // Robolectric records a bindService as a start too: the screen binds with no action
            // or with START, which are not delivered.
            if (next.getAction() != null && !next.getAction().endsWith(".action.START")) {
                start(next);
            }
        }
        throw new AssertionError("the services never came to rest");
    }

    /** Runs the main looper and the IntentServices' workers until they are idle. */
    void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }
}
