/*
 * Keeps a map from remote audio URIs to locally downloaded files for the selected cache file. It
 * starts the downloader, loader, saver and updater services, then turns their local broadcasts
 * into its own AudioCache broadcasts. Requests arrive as start intents handled in onStartCommand,
 * or as direct calls through the binder to download, deleteCached and the accessors. All of this
 * works on the shared currentMap and currentFilename. pendingUrls and activeDownloads track the
 * downloads in flight; while any run, the service stays in the foreground with a progress
 * notification, and when the count falls to zero it saves the map if anything changed. Loads and
 * saves go one at a time per name through loadingFilename and savingFilename, and the static
 * audioMaps registry keeps maps by cache file name across these steps.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fenvirel.noahwanitaku2019.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi through the public final methods near the end, which delegate to
 * currentMap and fall back to neutral values when it is null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set of URIs counted in activeDownloads. It is created lazily by addPending and reset to null
     * once emptied, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache file that currentMap belongs to, empty until switchToFile sets it. It is
     * the default target of SAVE_CACHE and LOAD_CACHE intents, and download() stamps it into each
     * request so downloader broadcasts can be matched back to this file.
     */
    String currentFilename = "";
    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying a
     * localized message. switchToFile and the merge path reattach it to every map that becomes
     * current; onDestroy and closeCache detach it.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fileName, String relativePath, boolean succeeded) {
            if(succeeded) {
                broadcastDeleted(fileName, relativePath);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, relativePath));
            }
        }
    };
    /**
     * Created eagerly, so accessors work before onCreate runs. onCreate replaces it only when it
     * is null or the shared EMPTY_MAP.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapCallback);
    /**
     * Time of the last SAVED broadcast for savingFilename. Compared with lastUsedTime to decide
     * whether a save is needed.
     */
    private long lastSavedTime;
    /**
     * Set whenever an item's status changes or a cache file is loaded. Both times start at 0, so a
     * fresh service with no status change counts as unchanged.
     */
    private long lastUsedTime;
    /**
     * Optional extra listener that gets each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener listener;
    /**
     * Number of downloads keeping the service in the foreground. It is incremented in download()
     * and decremented on each terminal broadcast for a pending URI. When it reaches zero it is
     * clamped there, a save runs if needed, and the foreground state ends.
     */
    private int activeDownloads;
    /**
     * Static registry shared by every instance, keyed by cache file name. ConcurrentHashMap
     * accepts no null keys or values, which is why registerMap removes the entry instead of
     * storing a null map.
     */
    private static Map<String, AudioCacheMap> audioMaps;
    /**
     * Name of the cache file whose load is in flight, or "" when idle. It filters loader
     * broadcasts and stops duplicate loads of the same name.
     */
    private String loadingFilename;
    /**
     * Name of the cache file whose save is in flight, or "" when idle. Saver broadcasts for other
     * names are ignored.
     */
    private String savingFilename;
    /**
     * Name to load once the current save finishes, cancels or fails. It is cleared when that load
     * starts.
     */
    private String queuedFilename = "";

    /**
     * In-process broadcast channel for all incoming and outgoing broadcasts, so none of them leave
     * the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Receivers are created and registered in onCreate, and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called when the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered below, because registration goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // Android 8.0 and later require the "audio_cache" channel that getNotificationBuilder
        // uses. It is created with low importance, hidden on the lock screen, and has no badge,
        // lights or vibration, so progress updates stay quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if(this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY_MAP) {
            this.currentMap = new AudioCacheMap(mapCallback);
        }
        // Attaching statusListener makes every state change in the map mark the cache as used and
        // send a STATUS_CHANGE broadcast.
        this.currentMap.listener = statusListener;
        // Listens for all five FileDownloader actions. The DOWNLOADED, PROGRESS, CANCELLED and
        // ERROR handlers also settle pending downloads.
        if(this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if(this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.noahwanitaku2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvirel.noahwanitaku2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.noahwanitaku2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starting with "" means no save is considered in flight, so the first startSaving
                // call for any name goes ahead.
                this.savingFilename = "";
            }
        }
        // Listens for loader results. LOADED and FILE_NOT_FOUND drive switching files and merging.
        if(this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.noahwanitaku2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvirel.noahwanitaku2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvirel.noahwanitaku2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.noahwanitaku2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Starting with "" means no load is considered in flight, so the first loadCache
                // call for any name goes ahead.
                this.loadingFilename = "";
            }
        }
        // Listens for AudioCacheUpdater results, which report downloads recorded into a cache file
        // other than the current one.
        if(this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvirel.noahwanitaku2019.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvirel.noahwanitaku2019.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvirel.noahwanitaku2019.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Called when the service stops
     */
    @Override
    public void onDestroy() {
        // Receivers are removed before the final save below, so this instance never sees that
        // save's SAVED broadcast.
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run while currentMap is still set, because saveIfChanged passes it to the saver. It
        // is nulled just after.
        saveIfChanged();
        // The map may remain in the static registry after this instance is gone, so its callbacks
        // into this service are cut here.
        if(this.currentMap != null) {
            this.currentMap.listener = null;
            this.currentMap.deleteCallback = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }

    /**
     * Called on low memory conditions.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called when the service starts
     * @param intent the intent originating the start request
     * @param flags flags
     * @param startId the starting ID
     * @return one of Service.START_STICKY or Service.START_NOT_STICKY or Service.START_REDELIVER_INTENT or Service.START_STICKY_COMPATIBILITY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each supported action is matched by exact string. START and SET_ITEM only make sure the
        // service is running.
        String name = intent.getAction();
        if(name.equals("com.fenvirel.noahwanitaku2019.AudioCache.action.START")) {
            // nothing to do for this action
        }
        else if(name.equals("com.fenvirel.noahwanitaku2019.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to currentFilename. If both are empty,
            // startSaving ignores the request.
            if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change or load happened
            // after the last completed save.
            if(intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.extra.ONLY_IF_CHANGED", false)) {
                if (isChangedSinceSave()) {
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        }
        else if(name.equals("com.fenvirel.noahwanitaku2019.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
            // Same fallback as for saving. loadCache ignores empty names and names already
            // loading.
            if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadCache(filename);
        }
        else if(name.equals("com.fenvirel.noahwanitaku2019.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        }
        else if(name.equals("com.fenvirel.noahwanitaku2019.AudioCache.action.DOWNLOAD")) {
            // The download result is discarded; progress and results arrive later as broadcasts.
            String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay,autoplayIntent);
        }
        else if(name.equals("com.fenvirel.noahwanitaku2019.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI");
            // The boolean result is discarded; the outcome arrives as a DELETED or ERROR
            // broadcast.
            deleteCached(uri);
        }
        // The system does not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Called when the user removes a task from the recent tasks UI
     * @param rootIntent The original root Intent that was used to launch the task that is being removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns the communication channel to the service.
     * @param intent The Intent that was used to bind to this service, as given to Context.bindService. Note that any extras that were included with the Intent at that point will not be seen here.
     * @return Return an IBinder through which clients can call on to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance, so bound clients call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called when all clients have disconnected from a particular interface published by the service.
     * @param intent The Intent that was used to bind to this service, as given to Context.bindService. Note that any extras that were included with the Intent at that point will not be seen here.
     * @return Return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // return true so that onRebind is called when new clients connect
        return true;
    }

    private void addPending(String url) {
        // The set is created on first use because pendingUrls is null whenever nothing is pending.
        if(this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        // Null-safe for both the set and the URI. A null URI is never pending.
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    public static void registerMap(String filename, AudioCacheMap map) {
        // Empty or null names are ignored. For a valid name, a null map removes the entry, and any
        // other map replaces whatever was stored under that name.
        if(filename != null && filename.length() > 0) {
            if(AudioCacheService.audioMaps == null) {
                AudioCacheService.audioMaps = new ConcurrentHashMap<>();
            }
            if(AudioCacheService.audioMaps != null) {
                if (map != null) {
                    AudioCacheService.audioMaps.put(filename, map);
                } else {
                    AudioCacheService.audioMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, for an unknown name, or before any map has been
        // registered.
        if(filename != null && filename.length() > 0 && AudioCacheService.audioMaps != null) {
            return AudioCacheService.audioMaps.get(filename);
        }
        return null;
    }

    /**
     * filename must be non-null, since length() is called on it. An empty name is treated as
     * found. Otherwise the result is the "notfound_"+filename flag from this service's private
     * preferences, defaulting to false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if(filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the "notfound_"+filename flag that isNotFound reads. apply() writes in the background.
     * Nothing in this class clears the flag again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts only if it is tagged with
     * currentFilename or its URI is already stored in currentMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.AUDIO_CACHE_FILENAME");
            // download() stamps the current file name into each request. For example, with
            // currentFilename "main", a broadcast tagged "main" is current, while one tagged "old"
            // is handled only when currentMap already stores its URI.
            boolean current = (filename != null && filename.equals(AudioCacheService.this.currentFilename));
            if ("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (current || AudioCacheService.this.currentMap.isStored(uri))) {
                    String path = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH");
                    // Only current-file downloads are added to pending. A stored URI from another
                    // cache file gets a map state update but is not counted. Adding an already
                    // pending URI has no effect because it is a set.
                    AudioCacheService.this.currentMap.setState(uri, CacheState.DOWNLOADING);
                    if(current) {
                        addPending(uri);
                    }
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The DOWNLOADING block above has no return, but this and the later checks compare the
            // action again, so only one block runs per broadcast.
            if ("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if (current || AudioCacheService.this.currentMap.isStored(uri)) {
                        String path = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH");
                        // The entry is retained first and then marked DOWNLOADED, so listeners
                        // notified of the state change see it as retained.
                        AudioCacheService.this.currentMap.setRetained(uri, true);
                        AudioCacheService.this.currentMap.setState(uri, CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels with the downloader's broadcast. If
                        // it was cancelled meanwhile, nothing is played.
                        if (intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Whether this URI counted toward activeDownloads must be read before it
                        // leaves pendingUrls. Otherwise the decrement below would be skipped and
                        // the service would stay in the foreground.
                        boolean pending = (current || isPending(uri));
                        if(AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if(AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if(pending) {
                            AudioCacheService.this.activeDownloads--;
                            // When the last download finishes, the map is saved if it changed, and
                            // stopForeground(true) also removes the progress notification.
                            if(AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, the updater service records
                    // it in that file. It gets the downloader's extras, which carry AUTOPLAY and
                    // AUTOPLAY_INTENT, plus the file name, key and path. A stored URI from another
                    // file passes through both branches.
                    if(!current) {
                        String path = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH");
                        // record the download in the cache file it belongs to
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent savedIntent = new Intent("com.fenvirel.noahwanitaku2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                savedIntent.putExtras(intent.getExtras());
                            }
                            savedIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.AUDIO_CACHE_FILENAME", filename);
                            savedIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.KEY", uri);
                            savedIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, savedIntent);
                        }
                    }
                }
                return;
            }
            // Turns byte counts into a progress notification. A missing extra counts as 0.
            if ("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (current || AudioCacheService.this.currentMap.isStored(uri))) {
                    long loaded = intent.getLongExtra("com.fenvirel.noahwanitaku2019.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fenvirel.noahwanitaku2019.extra.TOTAL_BYTES", 0);
                    String caption = "";
                    String path = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH");
                    // The caption is the last path segment, split on '/' or else on '\'. For
                    // example, "/data/cache/a1.mp3" becomes "a1.mp3", and a path with neither
                    // separator is used whole.
                    if(path != null) {
                        caption = path;
                        int slash = caption.lastIndexOf('/');
                        if (slash < 0) {
                            slash = caption.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            caption = caption.substring(slash + 1);
                        }
                    }
                    // The shared builder is reused, so the title and flags set in
                    // getNotificationBuilder persist. Only the text and progress change here.
                    Notification notification = getNotificationBuilder()
                            .setContentText(caption)
                            .setProgress((int) total, (int) loaded, false)
                            .build();
                    // Uses the same id as startForeground in download(), so each update replaces
                    // the foreground notification instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // A cancel marks the entry CANCELLED and, for a counted download, settles pendingUrls
            // and activeDownloads the same way a successful download does.
            if ("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (current || AudioCacheService.this.currentMap.isStored(uri))) {
                    AudioCacheService.this.currentMap.setState(uri, CacheState.CANCELLED);
                    if(current || isPending(uri)) {
                        if(AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if(AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // An error marks the entry ERROR and broadcasts the downloader's message when one is
            // given, otherwise a generic error. Counted downloads are then settled like a cancel.
            if ("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (current || AudioCacheService.this.currentMap.isStored(uri))) {
                    AudioCacheService.this.currentMap.setState(uri, CacheState.ERROR);
                    String message = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if(current || isPending(uri)) {
                        if(AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if(AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Reacts only to broadcasts for savingFilename, so a save finishing for any other name leaves
     * this service's state alone.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvirel.noahwanitaku2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Recording the save time makes isChangedSinceSave false until the next status
                    // change or load.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.SAVED");
                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    serviceIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(serviceIntent);
                    // savingFilename is cleared before the queued load starts, so a later save of
                    // any name is no longer blocked.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.fenvirel.noahwanitaku2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    // A cancelled save still releases the queued load, so loading does not wait on
                    // a save that will never finish.
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.fenvirel.noahwanitaku2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    // A failed save also releases the queued load, after a generic error
                    // broadcast.
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles loader results. A normal LOADED switches to the loaded file. A LOADED with
     * MERGE_AND_DELETE absorbs another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvirel.noahwanitaku2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // Merge case with currentFilename "a" and loaded file "b": the map for "b"
                    // receives "a"'s entries, becomes currentMap and is registered under "a". File
                    // "b" is then deleted, flagged not found, and dropped from the registry under
                    // "b".
                    if (intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped, and then no LOADED
                        // broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (newMap != null) {
                                // The loaded map is about to become current, so it needs this
                                // service's callbacks before any entry changes.
                                newMap.deleteCallback = mapCallback;
                                newMap.listener = statusListener;
                                if (newMap != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
                                    newMap.mergeFrom(AudioCacheService.this.currentMap);
                                }
                                AudioCacheService.this.currentMap = newMap;
                                registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.currentMap);
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                // The merged file is deleted in the background only if it exists.
                                // The delete result is ignored.
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteListener() {
                                                @Override
                                                public void onResult(boolean succeeded) {
                                                    // the result of deleting the merged file is ignored
                                                }
                                            }
                                    ).execute(path);
                                }
                                // Flagging the merged file as not found lets isNotFound report it
                                // as gone after its data has moved into the current cache.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioMaps != null) {
                                    audioMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            AudioCacheService.this.lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // Clearing loadingFilename only after switchToFile keeps the loadCache
                        // call inside it from starting a second load for the same name when the
                        // registry has no map for it.
                        switchToFile(filename, true);
                        // A load that just finished is removed from the queue so a later completed
                        // save does not load it again.
                        if(filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        AudioCacheService.this.lastUsedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        if(filename.equals(loadingFilename)) {
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
                return;
            }
            // Only a cancel for the load in flight is reported and frees the slot for another
            // load.
            if ("com.fenvirel.noahwanitaku2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if ("com.fenvirel.noahwanitaku2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
                // A missing merge source is only flagged. A missing file for the load in flight is
                // reported as an error.
                if (intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if ("com.fenvirel.noahwanitaku2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME");
                // Errors while loading a merge source are dropped silently. Only errors for the
                // load in flight are broadcast.
                boolean deleteFile = intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.extra.MERGE_AND_DELETE", false);
                if(!deleteFile) {
                    if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file, using the
     * KEY extra as the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvirel.noahwanitaku2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.PATH");
                // The extras were copied from the downloader's broadcast, so the autoplay request
                // made when the download started is honoured here.
                if (intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        }
                    }
                }

                // The downloader receiver may already have removed this URI from pending. In that
                // case only the DOWNLOADED broadcast is sent and activeDownloads is not
                // decremented a second time.
                if(isPending(uri)) {
                    if(AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(uri);
                        if(AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(uri, path);
                }
                return;
            }
            if("com.fenvirel.noahwanitaku2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    // Only a URI still counted as pending is settled. Otherwise the cancel has no
                    // effect here.
                    if(isPending(uri)) {
                        if(AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if(AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if("com.fenvirel.noahwanitaku2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    // Same settling as a cancel. No error broadcast is sent for updater failures.
                    if(isPending(uri)) {
                        if(AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if(AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * With no registered map for filename, a fresh empty map is registered and a load is started,
     * so callers see an empty cache until LOADED arrives. Otherwise the registered map gets this
     * service's callbacks and, when load is true, receives the previous map's entries.
     * currentFilename changes in both cases.
     */
    final void switchToFile(String filename, boolean load) {
        AudioCacheMap newMap = getCacheMap(filename);
        if(newMap == null) {
            this.currentMap = new AudioCacheMap(mapCallback);
            this.currentMap.listener = statusListener;
            registerMap(filename, this.currentMap);
            loadCache(filename);
        }
        else {
            newMap.deleteCallback = mapCallback;
            newMap.listener = statusListener;
            if (load && this.currentMap != null && newMap != this.currentMap) {
                newMap.mergeFrom(this.currentMap);
            }
            this.currentMap = newMap;
        }
        this.currentFilename = filename;
    }

    /**
     * The cache registered under filename stops reporting to this service.
     */
    final void closeCache(String filename) {
        // Unknown names do nothing. The map stays in the registry and only loses its callbacks.
        AudioCacheMap map = getCacheMap(filename);
        if(map != null) {
            map.listener = null;
            map.deleteCallback = null;
        }
    }

    /**
     * The full path of a cache entry's file name, in the current map's directory.
     */
    final String getCacheFilePath(String filename) {
        // Resolves the name against the current map's directory. currentMap must not be null here.
        return new File(this.currentMap.getDirectory(), filename).getPath();
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and shared by the foreground and progress notifications. setOnlyAlertOnce
        // keeps repeated progress updates from alerting again, and setOngoing keeps the user from
        // dismissing it.
        if(this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }


    /**
     * Every status change marks the cache as used, which makes the next saveIfChanged save. It
     * then broadcasts STATUS_CHANGE with the enum name and the item name, and forwards to listener
     * if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheState status) {
            AudioCacheService.this.lastUsedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvirel.noahwanitaku2019.extra.STATUS", status.name());
            intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if(AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fileName, status);
            }
        }
    };

    private boolean isChangedSinceSave() {
        // Strictly greater. For example, a save recorded at 2000 and a status change at 1500 gives
        // false, and a change at 2500 gives true. Equal times count as unchanged.
        return this.lastUsedTime > this.lastSavedTime;
    }

    private void saveIfChanged() {
        // Saves under currentFilename. startSaving skips an empty name, so nothing is written
        // before a file has been selected.
        if (isChangedSinceSave()) {
            startSaving(this.currentFilename, this.currentMap);
        }
    }

    final void saveCache(String filename) {
        // Always saves currentMap, even when filename differs from currentFilename, and registers
        // currentMap under that name.
        startSaving(filename, this.currentMap);
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Ignored for empty names, a null map, or a name whose save is already in flight, so
        // repeated requests for the same file start only one save.
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so
            // getCacheMap(filename) returns it from then on.
            registerMap(filename, cache);
            intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadCache(String filename) {
        // Ignored for empty names or a name already loading. The loader is started as a plain
        // service, unlike the saver and updater.
        if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // A load started here no longer needs to wait in the queue.
            if(filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Reports a cancelled load or save for filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that filename has been loaded or merged into the current cache.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a readable message, with the item name under the FILE extra.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or item applies.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for each finished download, both current and recorded through the updater, with the
     * source URI and the local path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", uri);
        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file has been deleted. mapCallback passes the map's file name and
     * relative path.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", uri);
        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Never overwrites or autoplays. Returns true when the URI is already pending, already cached,
     * or its download was started.
     */
    public final boolean downloadIfAbsent(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Needs a current map, a non-empty URI and NetworkChecker.isOnline(). Returns true whenever
     * the entry exists, even if its path is empty. The outcome of an actual file delete arrives
     * later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(String uri) {
        boolean deleting = false;
        if(this.currentMap != null && uri != null && uri.length() > 0) {
            if(NetworkChecker.isOnline()) {
                if (this.currentMap.hasEntry(uri)) {
                    String path = this.currentMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onResult(boolean succeeded) {
                                            // Runs once the background delete finishes. Only a
                                            // successful delete clears retention and resets the
                                            // entry to READY.
                                            if (succeeded) {
                                                AudioCacheService.this.currentMap.setRetained(uri, false);
                                                AudioCacheService.this.currentMap.setState(uri, CacheState.READY);
                                                broadcastDeleted(uri, path);
                                            } else {
                                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }
                            );
                            deleteTask.execute(path);
                        } else {
                            // A file that is already gone just resets the entry, with no
                            // broadcast.
                            this.currentMap.setRetained(uri, false);
                            this.currentMap.setState(uri, CacheState.READY);
                        }
                    }
                    deleting = true;
                }
            }
        }
        return deleting;
    }

    public final boolean download(String uri, boolean overwrite, boolean play, PendingIntent autoplayIntent) {
        boolean downloading = false;
        // A URI already pending returns true at once, so repeated requests neither restart the
        // download nor add to activeDownloads.
        if(isPending(uri)) {
            downloading = true;
        }
        else {
            if (this.currentMap != null && uri != null && uri.length() > 0) {
                // Unless overwrite is set, an entry whose file exists is served from the cache: it
                // is set to READY, ALREADY_IN_CACHE is broadcast, and nothing is downloaded. An
                // entry whose file is missing falls through to a new download.
                if (!overwrite && this.currentMap.hasEntry(uri)) {
                    String path = this.currentMap.getPath(uri);
                    File file = new File(path);
                    if(file.exists()) {
                        this.currentMap.setState(uri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", uri);
                        intent.putExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                // Offline requests return false and leave the map unchanged.
                if(NetworkChecker.isOnline()) {
                    this.currentMap.setState(uri, CacheState.QUEUED);
                    // The cache directory is created on demand. Then a fresh path is reserved in
                    // the map before the downloader is told where to write.
                    File parent = new File(this.currentMap.getDirectory());
                    parent.mkdirs();
                    String path = this.currentMap.newPathFor(uri);
                    this.currentMap.setPath(uri, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH", this.currentMap.getPath(uri));
                    downloadIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY", play);
                    downloadIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets false here. The overwrite argument only decides
                    // whether the cache check above is skipped.
                    downloadIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.OVERWRITE", false);
                    // Responses typed text/html are rejected, so an HTML page returned in place of
                    // audio is not stored as a cached file.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.fenvirel.noahwanitaku2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText("")
                                    .build();
                    // Counted and moved to the foreground only once the download is requested,
                    // using the same notification id as the progress updates so they replace this
                    // notification.
                    this.activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    // Recorded after the download starts. From here on, broadcasts for this URI
                    // settle activeDownloads, and further requests for it return early.
                    addPending(uri);
                    downloading = true;
                }
            }
        }
        return downloading;
    }

    public final boolean isStored(String uri) {
        // False when there is no current map. Otherwise the map decides.
        boolean stored = false;
        if(this.currentMap != null) {
            stored = this.currentMap.isStored(uri);
        }
        return stored;
    }

    public final CacheItem getItem(String name) {
        CacheItem item;
        // Falls back to CacheItem.empty() when there is no current map.
        if(this.currentMap != null) {
            item = this.currentMap.getItem(name);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final String getPath(String name) {
        // Returns "" when there is no current map.
        String path = "";
        if(this.currentMap != null) {
            path = this.currentMap.getPath(name);
        }
        return path;
    }

    public final boolean hasEntry(String name) {
        // False when there is no current map.
        boolean hasEntry = false;
        if(this.currentMap != null) {
            hasEntry = this.currentMap.hasEntry(name);
        }
        return hasEntry;
    }

    /**
     * The setters below do nothing without a current map. When one is set, the change reaches
     * statusListener through the map.
     */
    public final void setStatus(String name, CacheState status) {
        if(this.currentMap != null) {
            this.currentMap.setState(name, status);
        }
    }

    public final void setProgress(String name, int progress) {
        if(this.currentMap != null) {
            this.currentMap.setProgress(name, progress);
        }
    }

    public final void setRetained(String name, boolean retained) {
        if(this.currentMap != null) {
            this.currentMap.setRetained(name, retained);
        }
    }

}
