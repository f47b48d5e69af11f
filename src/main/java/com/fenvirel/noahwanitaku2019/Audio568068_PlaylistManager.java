/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, chosen by action names built from getActionPrefix(). Each step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so other components can poll it through the
 * static getStatus helpers without a service instance. Results go out as local broadcasts: loaded,
 * not loaded, expanded, saved or error. The static currentPlaylist carries a loaded or expanded
 * playlist into later EXPAND and SAVE requests. CANCEL is acted on in onStartCommand, which sets
 * flags that the worker checks between steps.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568068_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it and
     * change its state on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; checked after a load and before an expand
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    @NonNull private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; set after a successful load or expand, and
     * read by EXPAND, SAVE and getCurrentPlaylist.
     */
    @Nullable private static Playlist currentPlaylist = null;
    /**
     * Stays null until onCreate; every broadcast in this class goes through it.
     */
    @Nullable private LocalBroadcastManager broadcastManager;

    public Audio568068_PlaylistManager() {
        super("Audio568068_PlaylistManager");
    }

    @SuppressWarnings("WeakerAccess")
    public static String getActionPrefix() {
        // Prefix for action and broadcast names only; the extras use a separate key prefix.
        return "com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.";
    }

    @SuppressWarnings({"SameParameterValue", "unused"})
    static boolean isLoadingOrExpanding(@NonNull final ContextWrapper context) {
        // Reads the persisted status rather than the field, so any component holding a context can
        // ask without binding to the service.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(@NonNull final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @SuppressWarnings("unused")
    static boolean isExpanding(@NonNull final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    private static final String SHARED_PREFS = "com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // creates an intent that makes this service load the playlist from the specified file (no age limit)
    static Intent createLoadIntent(@NonNull Context context, @NonNull final String filename) {
        // Without this extra, onHandleIntent would apply a one-day limit, so the explicit 0 is
        // what turns off the age check in loadPlaylist.
        Intent intent = new Intent(context, Audio568068_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.FILENAME", filename);
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @SuppressWarnings("SameParameterValue")
    private Playlist loadPlaylist(@NonNull String filename, long maxAge /* milliseconds */)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null without setting a status, leaving
                // LOADING in place; onHandleIntent then checks for cancellation.
                if (   (!playlistFile.isCancelled())
                        && (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED))
                {
                    // Example: with maxAge 86,400,000 (one day), a file written two hours ago
                    // gives age 7,200,000 and is accepted as FRESH; one written 25 hours ago is
                    // STALE. A negative age, from a file time later than now, is only accepted
                    // when maxAge <= 0.
                    long age = now - playlistFile.fileTime;
                    if (   (maxAge <= 0)
                            || ((age >= 0) && (age <= maxAge)))
                    {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // FRESH is persisted before AudioService is notified, so status readers
                        // already see the new state.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    newStatus = PlaylistStatus.STALE;
                }
                else {
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                newStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            // Persisted so the PLAYLIST_NOT_LOADED broadcast from onHandleIntent carries the
            // reason.
            setStatus(newStatus);
            return null;
        }
        return playlist;
    }

    @NonNull
    static PlaylistStatus getStatus(@NonNull final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {
            // The stored string always comes from setStatus, which writes enum names, so valueOf
            // finds a constant; the default applies only if the key vanishes between the two
            // calls.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(@Nullable final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the value is stored before the broadcast that usually
     * follows; that blocking is tolerable because callers run on the worker thread.
     */
    private void setStatus(@NonNull PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // Marking SAVING lets onDestroy and onStartCommand see that a write is under way.
                playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
                DataOutputStream dataOutFile = null;
                try {
                    dataOutFile = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistFile.write(dataOutFile);
                    playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
                } catch (IOException e) {
                    // Rethrown so the outer catch reports ERROR_SAVING; the finally below still
                    // flushes, and the nested finally closes the stream even if the flush throws.
                    playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw e;
                }
                finally {
                    if (dataOutFile != null) {
                        try {
                            dataOutFile.flush();
                        } finally {
                            dataOutFile.close();
                        }
                    }
                }
                // Reached only when the write, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Shared exit for invalid arguments and for any IOException from writing or closing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // force playlistFile to cancelled state unless a save is in progress
        if (   (status != PlaylistStatus.SAVING)
            && (playlistFile != null)
            && (   (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING)
                   || (playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)))
        {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // cancel playlistExpander if it is still working
        if (   (playlistExpander != null)
            && (   (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
                   || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
        {
            playlistExpander.cancel();
        }
        // Called after the cancel steps so the base class shuts down its worker last.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread, one queued intent at a time, so load, expand
        // and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.FILENAME");
                // Default when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.MAX_AGE_MILLISECS",
                        1000 /* millisec per sec */ * 60 /* sec per min */ * 60 /* min per hr */ * 24); /* hrs per day */
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked even if the load returned a playlist, so a cancel that arrived
                    // during loading wins; an expander left from an earlier EXPAND on this
                    // instance also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the playlist becomes currentPlaylist before the broadcast, so
                // receivers that call getCurrentPlaylist see it.
                if (playlist != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    newIntent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.FILENAME", filename);
                    newIntent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
                else {
                    Intent newIntent = new Intent();
                    newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
                    // LOADING when the file load failed or was cancelled without an exception.
                    newIntent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.STATUS", status.name());
                    newIntent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // during the expand.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Cancellation is checked before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    // If resources are null, playlist stays null and the request ends in
                    // ERROR_EXPANDING below.
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.rootDir);
                        if (playlistExpander != null) {
                            // A missing extra leaves the id 0, and Resources.getStringArray throws
                            // for an id that does not exist, so senders must supply all four ids.
                            final int filesResId        = intent.getIntExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.FILES_RES_ID",0);
                            final int titlesResId       = intent.getIntExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.TITLES_RES_ID",0);
                            final int descriptionsResId = intent.getIntExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID",0);
                            final int typesResId        = intent.getIntExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID",0);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] flags = resources.getStringArray(typesResId);
                            // The new playlist inherits folder, version, source name and flags
                            // from the playlist being expanded.
                            playlistExpander.sourceFolder = playlistToExpand.folder;
                            playlistExpander.version = playlistToExpand.version;
                            playlistExpander.sourceName = playlistToExpand.sourceName;
                            playlistExpander.flags = playlistToExpand.flags;
                            playlist = playlistExpander.setTracks(files, titles, descriptions, flags)
                                                       .build();
                        }
                    }
                }
                // Cancellation is tested before success, so a playlist built after a cancel is
                // discarded and CANCELLED_EXPANDING is reported.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, while currentPlaylist is replaced by
                    // the newly built one.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    Intent newIntent = new Intent();
                    newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    newIntent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                    final String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.FILENAME");
                    // A missing filename passes the empty-string test, so with
                    // SAVE_AFTER_EXPANDING set savePlaylist receives null and reports
                    // ERROR_SAVING.
                    final boolean saveFlag = (!"".equals(filename)) &&
                            intent.getBooleanExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING", false);
                    if (saveFlag) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sends the current status name, plus the filename and playlist id when given, so receivers
     * can tell which request failed.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Relies on broadcastManager from onCreate and on status already set by the caller.
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager" + ".extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, unlike onHandleIntent, which waits
        // behind queued work; that is why a cancel can reach a load or expand that is still
        // running.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio568068_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent still goes to super below and is queued, where onHandleIntent
                // matches it and does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
