/*
 * Acts as the Android system around the app in tests. The constructor resets shared static state
 * and wires the real services' binders into Robolectric's bindService. The tests then launch the
 * screen, choose context menu entries and settle. settle and idle repeatedly run the main looper
 * and every IntentService looper, and hand each started intent to its service through start, until
 * nothing is pending. The services map keeps one instance per class name for the Host's lifetime,
 * so every intent for a class reaches the same service.
 */
package com.fenvirel.noahwanitaku2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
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
    private final Set<Intent.FilterComparison> bindIntents;
    private int startId;

    Host() {
        // What a new process starts with.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioMaps", null);
        Audio568068_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTask work runs inline on the thread that executes it, so a settle covers it without
        // another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports TRACK_MILLIS, 60000 ms, as its duration, so seeks such as
        // 30000 ms fall inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Created before binding, so bindService can return these same instances' binders.
        audio = (AudioService) service(AudioService.class.getName());
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
        Intent audioBind = new Intent("com.fenvirel.noahwanitaku2019.audio.action.START", null, app, AudioService.class);
        // Maps the bind intent to the real service's binder, so the screen's bindService reaches
        // the instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind, audioBind.getComponent(), audio.onBind(audioBind));
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(cacheBind));
        // FilterComparison compares intents by action, data, type, component and categories, not
        // by identity or extras, so settle can recognise the recorded binds.
        bindIntents = Set.of(new Intent.FilterComparison(audioBind), new Intent.FilterComparison(cacheBind));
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
        // setup takes the screen through its start-up lifecycle; settle then delivers what it
        // started or bound.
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

    /** A row's context menu, as a long press opens it. */
    static ContextMenuBuilder contextMenu(Audio568068 activity, int position) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        // The row comes into view and the list is laid out, as before any touch.
        list.scrollToPosition(position);
        // Measures at the list's current size so that the layout gives the scrolled-to row a view
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry of that title in a row's context menu. */
    static boolean choose(Audio568068 activity, int position, String title) {
        ContextMenuBuilder menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); ++i) {
            // contentEquals compares the title text whatever CharSequence type the menu holds.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // The first matching entry wins, and its handler's result is returned.
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** Runs the main looper, without waiting for the workers, until the condition holds. */
    static void awaitOnMain(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about five seconds; the sleep gives worker threads
        // time while only the main looper is run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited five seconds in vain");
        }
    }

    /** The local broadcasts of these actions from now on. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered with this Host's broadcast manager and the list fills as
        // broadcasts arrive, so tests read it afterwards.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Ends the screen as a user leaving it does. */
    void finish() {
        controller.pause().stop().destroy();
        settle();
    }

    /** Ends the process after the screen: the services that only the screen bound go too. */
    void endProcess() {
        finish();
        cache.onDestroy();
        settle();
    }

    /** Hands the intent to its service without waiting for an IntentService's worker. */
    Service start(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        // Each start gets a new, rising start id, as the system would give.
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Delivers started intents and posted work until nothing is left. */
    void settle() {
        // Each round runs all pending work and then delivers one started intent; 100 rounds
        // without running dry fail the test instead of looping forever.
        for (int round = 0; round < 100; ++round) {
            idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // Robolectric records a bindService as a start too.
            if (!bindIntents.contains(new Intent.FilterComparison(next))) {
                start(next);
            }
        }
        throw new AssertionError("the services never came to rest");
    }

    /** Runs the main looper and the IntentServices' workers until they are idle. */
    void idle() {
        // Repeats because work on a worker can post back to the main looper; it stops only once
        // the main looper has nothing left.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // mServiceLooper is the IntentService's worker looper, read by reflection so
                    // that its queue can be run here.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }
}
