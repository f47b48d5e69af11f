/*
 * Drives one MediaPlayer at a time through the State values. onStartCommand maps actions to play,
 * pause, stop and track moves. A PLAY naming a playlist the service does not hold is parked until
 * onPlaylistLoaded, reached statically through the instance field, posts it to the main thread.
 * play builds a fresh player and prepares it asynchronously; onPrepared starts it, onCompletion
 * advances, and onError retries before stopping. setState copies each state into the playlist and
 * broadcasts it.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: app assets, local files and http(s) streams.
 * Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and bound by the screens, it
 * reports its state, track, seeks and errors through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.fenvirel.noahwanitaku2019.audio.action.";
    private static final String EXTRA = "com.fenvirel.noahwanitaku2019.extra.";
    private static final String BROADCAST = "com.fenvirel.noahwanitaku2019.broadcast.";
    /** Failed tries of one track before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist manager's static calls. */
    private static AudioService instance;

    /**
     * Only onCompletion resets this, and play does not, so failures add up across manual track
     * changes until a track plays to its end.
     */
    public int retryCount;
    /**
     * Set when a transient focus loss pauses a playing track; a later focus gain resumes only
     * while it is set.
     */
    private boolean resumePending;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True when the current item is http(s), as set by play.
     */
    private boolean streaming;
    /** A PLAY for a playlist that is still loading: its id and track. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Bound to the main looper, so parked plays run on the thread that handles onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the player and gives up audio focus before instance is cleared.
        stop();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the method only returns.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // A missing index is -1, which play replaces with the current index when isValidIndex
            // rejects it.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // For example, while holding playlist "a", a request for "b" is parked, but a request
            // for "a" or one with no id plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Played once onPlaylistLoaded hands over that playlist.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the parked request, so no later load can
                        // start it.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            if (playlist != null) {
                if (getNextAction().equals(action)) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                } else {
                    playlist.previous();
                }
                // Stopped, only the current track moves; the state is told again so that the
                // screens redraw it.
                if (state == State.Stopped) {
                    setState(state);
                } else {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The system will not recreate the service just to resume after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * This is called from outside the service. A load for a playlist other than the parked one, or
     * one that arrives while no service runs, is dropped.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // This check runs on the main thread, where onStartCommand also writes
                    // pendingPlaylistId, so both see the same value.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // An empty expansion is ignored, so the parked PLAY keeps waiting.
        if (expanded != null && expanded.size() > 0) {
            onPlaylistLoaded(expanded);
        }
    }

    /** Plays the track at index, or the current track for an invalid index; resumes it when paused. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // Only the paused current track resumes. A different index, or a current track that is
        // Preparing or Playing, is loaded again from the start.
        if (state == State.Paused && index == playlist.getCurrentIndex()) {
            resume();
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one MediaPlayer is
        // held.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = item.isDownloadable();
        // TRACK_CHANGED and the text go out before loading, so the screens show the new track
        // while it prepares.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // For example, audioFolder "music" and uri "a.mp3" open the asset "music/a.mp3"; a
                // null or empty folder opens "a.mp3".
                if (playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
                    path = playlist.audioFolder + "/" + path;
                }
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError continues the flow later.
            player.prepareAsync();
        } catch (IOException e) {
            // A failure to open or set the source takes the same retry path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        // Only Playing pauses, and player is always set in that state; Preparing and Stopped
        // ignore the call.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Playback starts whatever requestAudioFocus returns.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        // Clearing this keeps a later focus gain from resuming a stopped track.
        resumePending = false;
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so screens that read it see the same state
            // as the broadcasts.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    /** Moves on by the repeat and shuffle modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The reset gives the next track its full set of retries.
        retryCount = 0;
        // When next returns false, no track follows under the current modes, and playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Tries the track again, MAX_RETRIES times, then stops and reports the error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES at 3, the first to third failures replay the current track, and the
        // fourth is reported.
        if (++retryCount <= MAX_RETRIES) {
            play(playlist.getCurrentIndex());
        } else {
            // retryCount stays above MAX_RETRIES after this, so every later error is reported at
            // once until a completion resets it.
            String message = getString(R.string.error_playing_track, getNowPlayingText());
            stop();
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** A transient loss pauses and marks the track for resuming when focus returns. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumePending && state == State.Paused) {
                resume();
            }
            resumePending = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses and never resumes on its own.
            resumePending = false;
            pause();
        } else if (state == State.Playing) {
            pause();
            resumePending = true;
        }
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        // Preparing does not count, so the position and duration read -1 while a track loads.
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist == null ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    /** The current track's title, else its uri; empty without a track. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // For example, an empty title with uri "a.mp3" gives "a.mp3".
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** Milliseconds, -1 before a track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (isPrepared()) {
            // The broadcast carries the requested position, and nothing happens while Preparing or
            // Stopped.
            player.seekTo(milliseconds);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", milliseconds));
        }
    }
}
