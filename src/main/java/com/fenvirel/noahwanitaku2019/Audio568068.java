package com.fenvirel.noahwanitaku2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for PlaylistAdapter rows, so onClick, onItemClick and onCreateContextMenu all dispatch into this
 * class.
 */
public class Audio568068 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Resource id of the app name, -1 until onCreate looks it up through AppInfo; the share
     * actions use it to build their fallback text.
     */
    int appNameResId = -1;

	/* Access to the Background Audio Service */
	private boolean audioBound = false;
	/**
	 * True between bindService and onServiceConnected. onStart binds only when neither this nor
	 * audioBound is set, so a second start before the connection arrives does not bind twice, and
	 * onStop unbinds when either flag is set.
	 */
	private boolean audioBindPending = false;
	private AudioService audioService;
	/**
	 * Receives the playback service. On connect it stores the reference, refreshes the controls
	 * and then merges playlists, so that the activity and the service agree before any queued
	 * autoplay runs; the order matters because playTrack hands this activity's playlist to the
	 * service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection( )
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// The binder carries a reference to the service instance; the code below checks
			// audioService for null, so an empty reference leaves the screen in its not-playing
			// state.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get( );
			audioBound = true;

			/* Update the user-interface for the current track. */
			refreshPlaybackUi( );
            // A track paused before this connection produced no Paused broadcast to this activity,
            // so the blink that marks the paused state is started here from the service's current
            // state.
            if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState()==AudioService.State.Paused) {
                startTitleBlink();
            }

			// Three cases follow. If the service holds a non-empty playlist that isSameAs ours,
			// the service's instance replaces ours in the field and the adapter, so both show the
			// same object. If it holds a different non-empty playlist, that one is left playing
			// untouched. If it holds none or an empty one, ours is handed over.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0) {
					if (playlist.isSameAs(pl))
					{
						playlist = pl;
						// The retry count and the resume-pending flag are cleared whenever a
						// playlist is adopted or handed over, so a previous track's retries or
						// pending resume do not carry into the next play request.
						audioService.retryCount=0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount=0;
					audioService.setResumePending(false);
				}

				// autoPlayTrack comes from the launching intent and wins over autoPlayPending;
				// both are consumed here so a later reconnect does not start playback again.
				// Example: the extra AutoPlayTrack=3 plays index 3 and resets the field to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

            // The icons follow getShuffleMode and getRepeatMode, which read the mode preferences
            // first, so they show the saved modes even when the service's playlist carries others.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }


		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy, so
			// code that checks audioService for null still sees it after a disconnect.
			audioBound = false;
		}
	};

	/* Access to the Audio Cache Service */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	/**
	 * Receives the cache service, opens the cache map file this screen uses, starts a merge of a
	 * map named after this activity when one is found, and then runs a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection( )
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get( );
			cacheBound = true;

			AudioCacheService cacheService = audioCacheService;
			// If a map is already open under another name, it is saved and closed before
			// switching, so its entries are written out first. switchToFile gets true only when a
			// map is open but has no file name, and false when a named map was closed or no map
			// was open.
			String mapFilename = "audio_cache.dat";
			if (mapFilename.length() > 0) {
				if (cacheService.currentMap != null) {
					if (!mapFilename.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.switchToFile(mapFilename, true);
						} else {
							/* Save and close the cache that is open before switching */
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.closeCache(cacheService.currentFilename);
							cacheService.switchToFile(mapFilename, false);
						}
					}
				} else {
					cacheService.switchToFile(mapFilename, false);
				}
			}

			// The second map is merged only when isNotFound reports it present and it is not
			// already the open map; AudioCacheLoader receives the file name and the
			// merge-and-delete flag as extras and runs as its own service, so this callback
			// returns at once.
			String assetMapFilename = "Audio568068_cache.dat";
			if (assetMapFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, assetMapFilename)
					&& !assetMapFilename.equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME", assetMapFilename);
				intent.putExtra("com.fenvirel.noahwanitaku2019.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Placed last, after audioCacheService is set, because CacheSyncTask reports no change
			// and does no work without it.
			startCacheSync();
		}


		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			// The bound flag and the pending load reference are dropped, while audioCacheService
			// itself stays assigned, so menu actions still call into it until the next connection
			// replaces it.
			cacheBound = false;
			pendingCacheLoad = null;
		}
	};

	private AudioCacheApi pendingCacheLoad;

    /**
     * Broadcasts from the services and the playlist manager arrive through this process-local
     * manager; each receiver field below is non-null exactly while it is registered, between
     * onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Request to play the first track once the service and playlist are both ready; onCreate sets
     * it false and it is consumed in onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    /**
     * Track index to play once ready, or -1 for none; read from the AutoPlayTrack intent extra and
     * reset to -1 after use.
     */
    private int autoPlayTrack = -1;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * While a permission or write-settings round trip is open, pendingRequestCode holds the
     * context-menu group (1 to 3), which doubles as the permission request code.
     * pendingTrackIndex holds the playlist index of the chosen track. -1 in either means nothing
     * is pending; every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Both colors are replaced in applyThemeColors, which onCreate calls and onToolbarSwatchReady
     * calls again; defaultColor tints the transport buttons and time labels, accentColor the
     * shuffle and repeat indicators when active.
     */
    private int defaultColor = -536870913;
    private int accentColor = -536870913;

    /**
     * A single Toast is reused by showToast, so tapping shuffle or repeat several times replaces
     * the message instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * True when Playlist.isExpandable says the playlist goes through the manager; onStop saves and
     * onRestart reloads only in that case. Saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh menu item is kept in onCreateOptionsMenu; saved and restored
     * with the instance state.
     */
    private boolean needRefresh;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * then applies it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause resets it.
     */
    private boolean retainedState;
    /**
     * Rotation of the default display, read at the end of onCreate and -1 until then.
     */
    private int displayRotation = -1;
    /**
     * The playlist this screen shows. It may be a different object from the service's playlist;
     * isSameAs decides whether the two count as the same, and several paths replace this field
     * with the service's or the manager's instance.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirror of the title text, kept even when the title view is missing, so it can be saved with
     * the instance state and compared against the no_track string.
     */
    private String statusText;
    private boolean titleBlinkVisible = false;
    /**
     * Each run shows or hides the current-time label and flips titleBlinkVisible for the next run;
     * startTitleBlink and stopTitleBlink schedule and cancel it through the helper's handler.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Background color of the music controls, taken from the toolbar swatch when one is reported.
     */
    private int toolbarColor;
    /**
     * The four menu flags gate both building the context menu and acting on a selection;
     * onContextItemSelected checks them again, so a disabled action does nothing even if its item
     * is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Refreshes the seek bar and time label from the service once per second. It re-posts itself
     * only while isPlaying is true, so the loop ends on its own at pause or stop; a position of -1
     * is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater,1000);
                }
            }
        }
    };

    /**
     * Created on the thread that constructs the activity, the main thread, so posting to it moves
     * work from info-task callbacks back onto the UI thread before dialogs are touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568068_activity_title);
	}


	/**
	 * Lowercases the activity type and adds a suffix, giving "audio_event"; it is static so it
	 * needs no instance.
	 */
	private static String buildAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the audio_main layout; onCreate then expects the recycler, the controls stub and
     * the control ids inside it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // Shoutcast metadata and other background fetch support variables
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids passed to showDialog: TRACK_INFO_DIALOG shows the stored fields, while
     * GETTING_TRACK_INFO_DIALOG is a progress dialog whose preparation starts the fetch.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Text for the info dialog's sections, filled by showTrackInfo, read by onPrepareDialog and
     * saved with the instance state so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be shown; its OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, saved on rotation and restored by a posted
     * scrollTo after the text is set.
     */
    int trackInfoScrollY;
    /**
     * Root view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    View trackInfoView;

    /**
     * Track whose info is being fetched. A non-null value restored from the bundle makes onCreate
     * load an expandable playlist with a max age of zero.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled from the progress dialog's cancel handler and from
     * onDestroy.
     */
    TrackInfoTask currentInfoTask;
    /**
     * URI of the last stream whose remote info fetch failed; hasNewHtml then skips the network for
     * it. Declared volatile, and written by onReceiverFailed before that callback posts its UI
     * work to uiHandler.
     */
    volatile String lastBadHtml;

    /**
     * The preferences file takes precedence. A missing key reads as OFF, and a stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist,
     * service and OFF fallbacks are only reached when getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the mode preferences decide, a missing key reads as SEQUENTIAL
     * and an unknown stored name makes valueOf throw. The playlist, service and SEQUENTIAL
     * fallbacks run only if getModePreferences returns null.
     */
    private Playlist.PlaylistMode getShuffleMode () {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist!=null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService!=null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes to the activity's own preferences, a different file from getModePreferences. It stores
     * the first fully visible row, which is -1 when none is fully visible and is then saved as 0.
     * refreshList scrolls back to this row. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager!=null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while the service is set and its playlist isSameAs this screen's; every UI update
     * driven by the service checks it, so playback of another playlist does not alter these
     * controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * From API 23 writing system settings needs a separate user grant, checked through
     * Settings.System.canWrite; on earlier levels the code treats it as granted.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE hides
     * the ringtone menu entry and blocks setAsRingtone for TYPE_RINGTONE.
     */
    private boolean hasTelephony () {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the controls, restores saved state, then gets a playlist from one of three sources:
     * the manager's current one, an asynchronous load for expandable playlists, or an inline build
     * from resource arrays. Theme colors are applied last, once all views exist.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio568068_activity_title);

        // The controls are inflated into the stub at runtime; with the inflated id set to NO_ID,
        // the inflated root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields start null, so these lookups always run here; keeping them in fields
        // lets updatePlayPauseButtons reuse them later.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; later adapter calls across the class use it
        // without a lookup.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (appNameResId==-1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean fetchIfNeeded = false;
        // Keys read here must match the ones written in onSaveInstanceState, including
        // "LastBad7Html" as spelled; restoring statusText puts the saved title back on screen
        // before any service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                fetchIfNeeded = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

		/* Set this to true if we should resume playback after getting the necessary information */
        autoPlayPending = false;

		/* Check for a playlist state object, if we don't have one already loaded. */
		if (Audio568068_PlaylistManager.getCurrentPlaylist() == null) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // A restored info display or fetch asks for a max age of zero, otherwise one day
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) is allowed; the result arrives later as
                // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                long maxAge = (showingTrackInfo || fetchIfNeeded) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Inline path: the playlist is built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Audio568068" + "/" + "playlist_1008113_864152_568068";
                playlistBuilder.expanderState = Playlist.Builder.ExpanderState.STARTED;

                Resources resources = getResources();
                String[] fileUrls = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] typeNames = null;

                fileUrls = resources.getStringArray(R.array.Audio568068_track_files);
                titles = resources.getStringArray(R.array.Audio568068_track_titles);
                descriptions = resources.getStringArray(R.array.Audio568068_track_descriptions);
                typeNames = resources.getStringArray(R.array.Audio568068_track_types);

                playlistBuilder.items = null;
                playlistBuilder.expanderState = Playlist.Builder.ExpanderState.STARTED;
                boolean abandonedExpansion = false;

                AudioItem.TrackType type;
                // All four arrays must have equal length, or items stays null and the playlist has
                // no tracks. Example: three files with two titles leaves items null; three of each
                // builds three AudioItems in array order.
                if (fileUrls != null && titles != null && descriptions != null && typeNames != null && fileUrls.length == titles.length && fileUrls.length == descriptions.length && fileUrls.length == typeNames.length) {
                    playlistBuilder.items = new ArrayList<>(fileUrls.length);
                    for (int i = 0, size = fileUrls.length; i < size; ++i) {
                        // A CANCELLED state stops the loop; the playlist then gets neither a
                        // timestamp nor the FINISHED state below.
                        if (playlistBuilder.expanderState == Playlist.Builder.ExpanderState.CANCELLED) {
                            abandonedExpansion = true;
                            break;
                        }
                        String url = fileUrls[i];
                        // Each type name must be a TrackType constant name; any other string makes
                        // valueOf throw IllegalArgumentException during onCreate.
                        type = AudioItem.TrackType.valueOf(typeNames[i]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = url;
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.type = type;
                        AudioItem item = itemBuilder.build();
                        playlistBuilder.items.add(item);
                    }
                }

                if (!abandonedExpansion) {
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.expanderState = Playlist.Builder.ExpanderState.FINISHED;
                }
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from the preferences, so the inline playlist starts with the
                // user's last choice.
                playlistBuilder.playlistMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same value expandPlaylist gives the
                // playlist it seeds.
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they keep the bundle
            // values read above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            playlist = Audio568068_PlaylistManager.getCurrentPlaylist();
            refreshList();
            // If the manager is still loading or expanding, refresh progress is shown, or deferred
            // through progressWhenReady when the menu does not exist yet.
            if (Audio568068_PlaylistManager.isLoadingOrExpanding(this)) {
                updateRefreshState();
            }
        }

        /* Tell the system the volume keys should control playback */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Setup advertising if necessary */
        AdManager.showAd(this, findViewById(R.id.contentAdLayout));

        // The display is read once here to record displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors there is no swatch color, so it takes the toolbar theme's text
        // color.
        applyThemeColors(-1);
    }


    /**
     * The time and title setters look their view up on first use and cache it; onStop clears
     * titleView and seekBar, so those are looked up again after a restart.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds "title (album, artist, year)" from only the parts present, appends the URI when the
     * item allows it, falls back to the URI alone when the title is empty, and wraps the result in
     * the listening_to format. Example: title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)".
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";
        if (item!=null) {
            String baseDescription = item.title;
            if (baseDescription != null && baseDescription.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearString = item.year;
                boolean hasAlbum = (albumName!=null && albumName.length()>0);
                boolean hasArtist = (artistName!=null && artistName.length()>0);
                boolean hasYear = (yearString!=null && yearString.length()>0);
                if (hasAlbum || hasArtist || hasYear) {
                    baseDescription += " (";
                    if (hasAlbum) {
                        baseDescription += albumName;
                        if (hasArtist) {
                            baseDescription += ", " + artistName;
                        }
                        if (hasYear) {
                            baseDescription += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        baseDescription += artistName;
                        if (hasYear) {
                            baseDescription += ", " + yearString;
                        }
                    } else if (hasYear) {
                        baseDescription += yearString;
                    }
                    baseDescription += ")";
                }
                // includeUriInShare decides whether the link goes into the text; the separating
                // space is added only when text precedes it.
                if (item.includeUriInShare()) {
                    if (baseDescription.length() > 0) {
                        baseDescription += " ";
                    }
                    baseDescription += item.uri;
                }
                description = baseDescription;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * The share item is pinned or removed and the refresh item is kept only when needRefresh is
     * set; refreshMenuItem is stored so updateRefreshState and hideRefreshState can change it
     * later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is applied now that the item is
            // available.
            if (progressWhenReady) {
                updateRefreshState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the shuffle and repeat submenu entries from the current modes each time the menu is
     * about to show, so they match changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int resId = (mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by back or a touch outside, where no button is reported.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * requestCode is the menu group and trackIndex is the playlist index, as passed by
     * onContextItemSelected. The group is also the permission request code, so
     * onRequestPermissionsResult can tell which sound type was wanted. Both values are stored
     * before any dialog so that the callbacks can read them.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;
        // Three paths: with the permission already granted the sound is set now and the pending
        // fields cleared; when a rationale is due a dialog asks first; otherwise the system prompt
        // is requested at once. The last two finish in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String [] permissions = new String [] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        // The pending code is read here rather than requestCode,
                                        // since this listener runs after the dialog, when the
                                        // fields still hold the values stored above.
                                        ActivityCompat.requestPermissions(Audio568068.this,
                                                permissions,
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                String [] permissions = new String [] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this,
                        permissions,
                        requestCode);
            }
        } else {
            // Maps the group to a RingtoneManager type; a group outside 1 to 3 sets nothing but
            // still clears the pending fields.
            switch (requestCode) {
                case RINGTONE_MENU_ITEM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_MENU_ITEM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_MENU_ITEM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
        }
    }

    /**
     * Stores the pending choice, explains the need in a dialog and on OK opens the system screen
     * that grants write-settings to this package; the answer comes back through onActivityResult
     * with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.fenvirel.noahwanitaku2019"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The code tests canWriteSettings instead of resultCode to learn whether the grant was
        // given. If granted, the stored choice continues into the storage-permission step; if not,
        // it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group stored by checkPermissionAndSetRingtone, so each case
        // knows the sound type, and pendingTrackIndex supplies the track. Other codes go to the
        // superclass; the pending fields are cleared in every case.
        switch (requestCode) {
            case RINGTONE_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to the service, this playlist, the icon and the mode preferences in that
     * order; commit writes to disk before returning. The toast shows only when a message is given,
     * which the indicator button does and the menu entries do not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles this playlist, then gives the service's playlist the same
     * order when the sizes agree, so both play the same sequence. Example: this shuffleOrder has
     * 10 entries and the service holds 10 items, so the order is copied; with 12 service items the
     * service's playlist shuffles on its own.
     */
    private void setPlaylistMode(Playlist.PlaylistMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService == null ? null : audioService.getPlaylist());
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean shuffleIsInSync = false;
                // A null or empty service item list also takes the copy.
                if (playlist != null && playlist.shuffleOrder != null && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                    shuffleIsInSync = true;
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                }
                if (!shuffleIsInSync) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * Checks run in this order: storage mounted, a playlist present, a valid item, not a live
     * stream, and telephony when a ringtone is wanted. Each failure shows its own toast; success
     * hands the item, audio folder and type to SetRingtoneService.
     */
    private void setAsRingtone (int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            String audioDirectory = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                audioDirectory = playlist.audioFolder;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                /* All tests passed -- set the ringtone */
                Intent intent = new Intent(this, SetRingtoneService.class);
                // AudioItem is Parcelable, as putParcelable in onSaveInstanceState shows, so the
                // whole item travels in the intent.
                intent.putExtra("com.fenvirel.noahwanitaku2019.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.fenvirel.noahwanitaku2019.SetRingtoneService.AUDIO_FOLDER", audioDirectory);
                intent.putExtra("com.fenvirel.noahwanitaku2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types this class uses; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with defaultColor; SHUFFLE keeps the drawable
     * and tints it with accentColor; the default branch covers any other constant and returns
     * after its own tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int colorFilter;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = defaultColor;
                    break;
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
     * both ending with the accent tint; OFF uses the plain drawable with defaultColor.
     */
    private void updateRepeatIcon (Playlist.RepeatMode repeatMode) {
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int colorFilter;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int fgColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(fgColor);
                    colorFilter = accentColor;
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = defaultColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The list position and playback fields are written on every pause, so refreshList can scroll
     * back after the activity is rebuilt or restarted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedState = false;
    }


    /**
     * Marks a configuration-change teardown; the retained object itself comes unchanged from the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Keys written here must match those read in onCreate. The scroll position is taken from the
     * live dialog view at save time; otherwise trackInfoScrollY holds the value from the last
     * restore or fill.
     */
    @Override
    public void onSaveInstanceState (Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v!=null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }


    /**
     * The shuffle and repeat modes live in this named preferences file, separate from the
     * per-activity file that savePlaybackState and refreshList use.
     */
    private SharedPreferences getModePreferences () {
        return getSharedPreferences("com.fenvirel.noahwanitaku2019.AudioActivity", Context.MODE_PRIVATE);
    }


    /* Hands the new playlist to the audio service, keeping the playing track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing happens; when the service has no
        // playlist yet, the new one is handed over directly with no index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                Playlist other = playlist;
                // objectEquality stays true when this screen's playlist is the service's instance
                // or equal to it field by field; then the new playlist is handed over without
                // searching for the playing track.
                boolean objectEquality = true;
                if (other != servicePlaylist) {
                    if (other != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.path, other.path)
                                || !ObjectUtils.areEqual(servicePlaylist.id, other.id)
                                || !ObjectUtils.areEqual(servicePlaylist.loadMode, other.loadMode)
                                || !ObjectUtils.areEqual(servicePlaylist.audioFolder, other.audioFolder)
                                || !ObjectUtils.areEqual(servicePlaylist.playlistMode, other.playlistMode)
                                || !ObjectUtils.areEqual(servicePlaylist.createdTime, other.createdTime)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.expandState, other.expandState)
                                || !ObjectUtils.areEqual(servicePlaylist.items, other.items)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            objectEquality = false;
                        }
                    } else {
                        objectEquality = false;
                    }
                }
                if (!objectEquality) {
                    // A service playing a different playlist is left untouched and nothing is
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept only while it still points at the
                    // item the service is playing; otherwise the playing item is searched for in
                    // the new playlist, first by equals and then by URI ignoring case. Example:
                    // playing "A.mp3" matches an item with "a.mp3" at index 4, so index 4 becomes
                    // current.
                    int matchIndex = servicePlaylist.getCurrentIndex();
                    if (matchIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(matchIndex), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        matchIndex = -1;
                        if (newItem != null) {
                            /* Look for the playing track in the new playlist */
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int j = 0; j < count; ++j) {
                                    if (newItem.equals(newPlaylist.items.get(j))) {
                                        matchIndex = j;
                                        break;
                                    }
                                }
                            }
                            /* If the track is still not matched, compare the track URIs ignoring case */
                            if (matchIndex == -1) {
                                String trackUri = newItem.uri;
                                if (newPlaylist.items != null && trackUri != null) {
                                    int count = newPlaylist.items.size();
                                    for (int j = 0; j < count; ++j) {
                                        if (trackUri.equalsIgnoreCase(newPlaylist.items.get(j).uri)) {
                                            matchIndex = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(matchIndex)) {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }
                // The player state is copied so the handed-over playlist reports the service's
                // actual state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the retry count is reset for the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount=0;
        }
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            /* Ringtone results need no handling here */
        }
    }


    /**
     * Handles the manager's outcomes: LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED starts an expansion from resources, and ERROR hides the refresh progress for
     * expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it asks whether the
                // service holds nothing or the old playlist; only then is the loaded one pushed to
                // the service again after the sync.
                boolean isSyncHooked = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isSyncHooked = true;
                }
                // The preference modes overwrite whatever the loaded playlist carried, so the
                // user's last shuffle and repeat choice wins over the stored file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio568068_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the playlist back with the preference modes
                    // applied, and also makes it the manager's current playlist.
                    savePlaylist();
                    if (isSyncHooked) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount=0;
                    }

                    refreshPlaybackUi();
                    if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState()==AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so one is expanded from the resource arrays;
                // its result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSyncHooked = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isSyncHooked = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio568068_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSyncHooked) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount=0;
                    }
                }
                // Progress is hidden even if the manager has no playlist, so the refresh indicator
                // does not stay expanded.
                hideRefreshState();
            } else if ("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant;
                    // loading and saving errors are ignored here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshState();
                            break;
                    }
                }
            }
        }
    }


    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so events for
     * another playlist never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fenvirel.noahwanitaku2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.STATE");
                // The STATE extra must be present and name a State constant; a missing extra or an
                // unknown name makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's now-playing text, resets the position to zero
                    // and shows the pause button ahead of playback.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the position and starts the blink; Playing refreshes the whole
                    // panel, which also restarts progressUpdater.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // Stopped resets the position and clears the title unless it already reads
                    // no_track, so a stopped player shows a blank line rather than the last track
                    // name.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Row states depend on the player state, so all rows are rebound after any state
                // change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvirel.noahwanitaku2019.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in the same units as the seek bar maximum, which
                // refreshPlaybackUi sets from getDuration.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.fenvirel.noahwanitaku2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.fenvirel.noahwanitaku2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.fenvirel.noahwanitaku2019.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String title = intent.getStringExtra("com.fenvirel.noahwanitaku2019.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /** Receives the cache service's LOADED broadcast: the loaded entries are synced again. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * With -1 the default color comes from the toolbar theme's text color, and stays as it was
     * when there is no toolbar theme; any other value is used as given. The accent is derived from
     * that theme with the default as fallback, then both are applied to the controls.
     */
    private void applyThemeColors (int colorFromSwatch) {
        int defaultColorFill = colorFromSwatch;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultColorFill == -1) {
            if (toolbarThemeResId != 0) {
                defaultColorFill = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarThemeResId));
                defaultColor = defaultColorFill;
            }
        } else {
            defaultColor = defaultColorFill;
        }

        // Without a toolbar theme the accent equals the default color, so active and inactive
        // indicators look the same.
        accentColor = defaultColor;
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeContext(this, toolbarThemeResId), defaultColor);
        }

        // Shuffle and repeat get the accent here; updateShuffleIcon and updateRepeatIcon later
        // retint them per mode.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        TextView textColorSetter = findViewById(R.id.track_title);
        if (textColorSetter != null)
            textColorSetter.setTextColor(defaultColor);

        textColorSetter = findViewById(R.id.time_current);
        if (textColorSetter != null)
            textColorSetter.setTextColor(defaultColor);

        ImageView controlColorSetter = findViewById(R.id.prev);
        if (controlColorSetter != null)
            controlColorSetter.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        controlColorSetter = findViewById(R.id.next);
        if (controlColorSetter != null)
            controlColorSetter.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        controlColorSetter = findViewById(R.id.indicator_shuffle);
        if (controlColorSetter != null)
            controlColorSetter.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        controlColorSetter = findViewById(R.id.indicator_repeat);
        if (controlColorSetter != null)
            controlColorSetter.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textColorSetter = findViewById(R.id.time_total);
        if (textColorSetter != null)
            textColorSetter.setTextColor(defaultColor);
    }


    /**
     * Transport clicks either go to the service as action intents or, when the service is not
     * playing this playlist, only move this playlist's selection; shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service first, even a null one, then asks it
                    // to play the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount=0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvirel.noahwanitaku2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvirel.noahwanitaku2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Previous and next go through the service only for the playlist it is playing;
            // otherwise the selection moves in this playlist and the rows are rebound, with no
            // playback started.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }


    /**
     * Binds both services and registers the four receivers. audioService is not cleared in onStop,
     * so the final refreshPlaybackUi may use the reference from the previous binding until
     * onServiceConnected replaces it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            // The bind intent names the START action and a player type; BIND_AUTO_CREATE creates
            // the service if it is not running, and onServiceConnected follows asynchronously.
            Intent intent = new Intent("com.fenvirel.noahwanitaku2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvirel.noahwanitaku2019.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A receiver field is null only before the first start or after onStop, so each receiver
        // is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.fenvirel.noahwanitaku2019.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvirel.noahwanitaku2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvirel.noahwanitaku2019.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvirel.noahwanitaku2019.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvirel.noahwanitaku2019.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.fenvirel.noahwanitaku2019.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.fenvirel.noahwanitaku2019.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        // The five manager actions share one filter, so the outcomes of load, expand and save all
        // reach PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceIntentFilter = new IntentFilter("com.fenvirel.noahwanitaku2019.AudioCache.broadcast.LOADED");
            audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceIntentFilter);
        }

        // Shows the current playback state right away instead of waiting for the next broadcast.
        refreshPlaybackUi();
    }


	/**
	 * Looks up the seek bar anew on each call. When the service plays this playlist it enables
	 * seeking, sets the maximum to the track duration, fills the time labels and starts
	 * progressUpdater while playing; otherwise it resets every control to the no_track state.
	 */
	private void refreshPlaybackUi( )
	{
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int trackDuration = audioService.getDuration();
                    seekBar.setMax(trackDuration);
                    // The service's title replaces the shown one only when the view has not been
                    // found yet, no title is stored or it reads no_track, so an error message set
                    // by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    // A position of -1 means none is available, so the bar and label show zero.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (total != -1) {
                        totalTimeText = TimeFormatter.format(total);
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = 0;
                    seekBar.setProgress(progress);
                }
                // A fresh listener is set on each call. Only user drags seek, and only on this
                // screen's playlist; the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The buttons follow isPlaying, which updatePlayPauseButtons filters again by
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
	}

    /**
     * The running flag keeps repeated calls from queueing more than one first run; the first
     * toggle comes after the helper's interval.
     */
    private void startTitleBlink() {
        if (blinkHelper != null) {
            BlinkHelper helper = blinkHelper;
            if (!helper.running) {
                helper.handler.postDelayed(helper.runnable, helper.intervalMillis);
                helper.running = true;
            }
        }
    }

    /**
     * Needs currentTimeView to exist; it cancels the queued run and forces the label visible, so
     * stopping mid-blink never leaves the time hidden.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            BlinkHelper helper = blinkHelper;
            helper.handler.removeCallbacks(helper.runnable);
            helper.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service plays this playlist; example: isPlaying true while the service plays another
     * playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With the menu item present its action view is expanded now; otherwise progressWhenReady asks
     * onCreateOptionsMenu to do it later.
     */
    private void updateRefreshState() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * The deferred request is cleared as well, so a later menu creation does not show progress.
     */
    private void hideRefreshState() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Attaches the adapter once and afterwards only swaps its playlist, restores the scroll row
     * saved by savePlaybackState, then starts any requested autoplay once both playlist and
     * service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved row defaults to 0, so a first run starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds before ||, so play starts when the service is stopped, or paused on
                // another playlist. Example: paused on this playlist does not restart, but the
                // request is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request it returns early, leaving autoPlayPending unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path. It touches the file system, and CacheSyncTask calls it from its background work.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Audio568068_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// unbindService runs for a bind still pending as well, since bindService has already
		// registered the connection; the flags reset so onStart binds again.
		if (audioBound || audioBindPending)
		{
			unbindService(audioConnection);
			audioBound = false;
            audioBindPending = false;
		}
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        /* Clear the cached views */
        titleView = null;
        seekBar = null;

        // Collapses the refresh view and clears the deferred request, so the next start begins
        // without progress shown.
        hideRefreshState();
    }

    /**
     * The running info task is cancelled and the pending item cleared, and the service reference
     * is dropped before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentInfoTask!=null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
		super.onDestroy();
	}

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only an expandable playlist is revisited: an EXPANDED status is expanded again and a SAVED
     * one is loaded with a one-day max age; other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        /* If the playlist can be reloaded and expanded, check to see if we need to do so. */
        if (playlistExpandable) {
            // AdManager hears of the restart only in this branch.
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio568068_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * The swatch text color becomes the control tint and, when a swatch color is given, it becomes
     * the controls' background; -1 means none.
     */
    @Override
    protected void onToolbarSwatchReady(int colorFromSwatch, int textColorFromSwatch) {
        applyThemeColors(textColorFromSwatch);
        if (colorFromSwatch != -1) {
            toolbarColor = colorFromSwatch;
            LinearLayout musicControlsParent = findViewById(R.id.music_controls);
            if (musicControlsParent != null)
                musicControlsParent.setBackgroundColor(toolbarColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, findViewById(R.id.contentAdLayout));
    }


    /**
     * Request code that onActivityResult matches when returning from the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; onContextItemSelected switches on the group. Groups 1 to 3 also
     * serve as permission request codes in onRequestPermissionsResult.
     */
    private static final int RINGTONE_MENU_ITEM = 1;
    private static final int NOTIFICATION_SOUND_MENU_ITEM = 2;
    private static final int ALARM_SOUND_MENU_ITEM = 3;
    private static final int SHARE_MENU_ITEM = 4;
    private static final int TRACK_INFO_MENU_ITEM = 6;
    private static final int DOWNLOAD_MENU_ITEM = 11;
    private static final int QUEUE_DOWNLOAD_MENU_ITEM = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM = 13;
    private static final int START_MENU_ITEM = 14;
    private static final int PLAY_MENU_ITEM = 15;
    private static final int PAUSE_MENU_ITEM = 16;
    private static final int STOP_MENU_ITEM = 17;
    private static final int CLEAR_BUFFER_MENU_ITEM = 18;
    private static final int DELETE_MENU_ITEM = 19;


    /**
     * Every entry takes its action as the group id and the row position as the item id, which is
     * how onContextItemSelected learns both. An invalid position builds no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_ITEM, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs its flag and telephony; the notification and alarm entries
            // need only their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_ITEM, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_MENU_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_ITEM, position, 0, R.string.audio_context_menu_share);
            }
            // The download, cache and playback entries are always added; their handlers check the
            // item's type and the service state themselves.
            menu.add(DOWNLOAD_MENU_ITEM, position, 0, R.string.audio_context_menu_download);
            menu.add(QUEUE_DOWNLOAD_MENU_ITEM, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(CANCEL_DOWNLOAD_MENU_ITEM, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(PLAY_MENU_ITEM, position, 0, R.string.audio_context_menu_play);
            menu.add(PAUSE_MENU_ITEM, position, 0, R.string.audio_context_menu_pause);
            menu.add(STOP_MENU_ITEM, position, 0, R.string.audio_context_menu_stop);
            menu.add(CLEAR_BUFFER_MENU_ITEM, position, 0, R.string.audio_context_menu_clear_buffer);
            menu.add(DELETE_MENU_ITEM, position, 0, R.string.audio_context_menu_delete);
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack, which does nothing
        // when the adapter has no item there.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id carries the row position; -1 means the item was not built by
        // onCreateContextMenu, so it goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case RINGTONE_MENU_ITEM:
                // A disabled action breaks out of the switch and still returns true at the end, so
                // the item counts as handled without doing anything.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(RINGTONE_MENU_ITEM, index);
                    } else {
                        requestWriteSettings(RINGTONE_MENU_ITEM, index);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_SOUND_MENU_ITEM:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(NOTIFICATION_SOUND_MENU_ITEM, index);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_MENU_ITEM, index);
                    }
                    return true;
                }
                break;
            case ALARM_SOUND_MENU_ITEM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(ALARM_SOUND_MENU_ITEM, index);
                    } else {
                        requestWriteSettings(ALARM_SOUND_MENU_ITEM, index);
                    }
                    return true;
                }
                break;
            // Share builds plain text from the item's description and starts ACTION_SEND directly;
            // an empty text falls back to the app name in the listening_to format.
            case SHARE_MENU_ITEM:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String shareText = getTrackDescription(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the fetch
            // when that dialog appears.
            case TRACK_INFO_MENU_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem!=null) {
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            // For downloadable, non-stream items, a PLAY intent for this index is wrapped in a
            // PendingIntent together with one that reloads the playlist file, and both go to the
            // cache service so playback can start when the download ends.
            case DOWNLOAD_MENU_ITEM:
                if (playlist!=null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents match without regard to extras, and flags 0 return an
                        // existing match unchanged, so a new request code per download keeps each
                        // one's TRACK_INDEX and title.
                        int notificationId = NotificationIds.next();
                        Playlist pl = playlist;
                        String itemTitle = audioItem.title;
                        Intent readyIntent = new Intent("com.fenvirel.noahwanitaku2019.audio.action.PLAY", null, this, AudioService.class);
                        readyIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.TRACK_INDEX", index);
                        readyIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.PLAYER_TYPE", 0);
                        if (pl!=null) {
                            readyIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.PLAYLIST_ID", pl.id);
                        }
                        readyIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.PLAYLIST_MANAGER_PREFIX", Audio568068_PlaylistManager.getActionPrefix());
                        if (itemTitle!=null && !itemTitle.isEmpty()) {
                            readyIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio568068_PlaylistManager.createLoadIntent(this, "Audio568068_playlist.json");
                        readyIntent.putExtra("com.fenvirel.noahwanitaku2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent readyIntentPending = PendingIntent.getService(this, notificationId, readyIntent, 0);
                        if (readyIntentPending!=null) {
                            // Bound, the service is called directly; unbound, a DOWNLOAD intent
                            // with AUTOPLAY true and the PendingIntent reaches the same service
                            // through startService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, readyIntentPending);
                            } else {
                                intent = new Intent("com.fenvirel.noahwanitaku2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY_INTENT", readyIntentPending);
                                startService(intent);
                            }
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                // Returns true even when nothing was downloadable, so the selection is always
                // consumed.
                return true;
            // Same filter as download, but nothing plays afterwards; when unbound the intent
            // carries AUTOPLAY false.
            case QUEUE_DOWNLOAD_MENU_ITEM:
                if (playlist!=null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        } else {
                            intent = new Intent("com.fenvirel.noahwanitaku2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvirel.noahwanitaku2019.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case CANCEL_DOWNLOAD_MENU_ITEM:
                if (playlist!=null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem!=null) {
                        AudioCacheService cacheService = audioCacheService;
                        String trackUri = audioItem.uri;
                        if (cacheService.currentMap != null && trackUri != null && trackUri.length() > 0) {
                            CacheItem.CacheState cacheState = cacheService.currentMap.getState(trackUri);
                            // Only queued or downloading entries are cancelled; the cancel intent
                            // goes to FileDownloader with the URI, a timestamp and the open cache
                            // file name.
                            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                                intent = new Intent("com.fenvirel.noahwanitaku2019.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", trackUri);
                                intent.putExtra("com.fenvirel.noahwanitaku2019.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.fenvirel.noahwanitaku2019.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                return true;
            case PLAY_MENU_ITEM:
                /* fall through */
            case START_MENU_ITEM:
                playTrack(index);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing; any other row is consumed without effect.
            case PAUSE_MENU_ITEM:
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                    return true;
                }
                audioService.retryCount=0;
                audioService.setResumePending(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            case STOP_MENU_ITEM:
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                    return true;
                }
                audioService.retryCount=0;
                audioService.setResumePending(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            // Resets the stored progress for the track's key; for the current track of the playing
            // playlist the player also seeks to zero. Rows are rebound only when something was
            // reset.
            case CLEAR_BUFFER_MENU_ITEM:
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean cleared = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount=0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(index), 0);
                    }
                    cleared = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getTrackKey(index), 0);
                    cleared = true;
                }
                if (cleared) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case DELETE_MENU_ITEM:
                if (playlist!=null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem!=null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.fenvirel.noahwanitaku2019.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Share prefers the service's now-playing text when it is prepared, then the current playlist
     * item, then the app name. Shuffle entries leave handled false, so the superclass also sees
     * them and its answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // The no_track text is excluded, so an idle player does not share a placeholder
                // title.
                if (audioService!=null && audioService.isPrepared()) {
                    String nowTitle = audioService.getNowPlayingText();
                    if (nowTitle!=null && nowTitle.length()>0 && !nowTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowTitle);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem!=null && nowItem.includeUriInShare()) {
                        if (shareText.length()>0) {
                            shareText += " ";
                        }
                        shareText += nowItem.uri;
                    }
                } else if (playlist!= null && playlist.getCurrentIndex() != -1) {
                    shareText = getTrackDescription(playlist.getCurrentItem());
                }
                if (shareText.length()==0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll row is saved before expanding, so refreshList can scroll back to it when
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only with a playlist; otherwise they pass to the superclass.
            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Each dialog is created once and reused until removeDialog discards it; onPrepareDialog then
     * fills it on every show.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the task and removes the dialog, so the next show builds a
                        // new progress dialog; with no task running the dialog is only dismissed.
                        if (currentInfoTask!=null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progress;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }


    /**
     * Runs before every show. For the info dialog it fills five sections and hides any whose text
     * is empty; for the progress dialog it starts the fetch that matches the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // When the flag is off or the view is gone, the dialog shows whatever it held before.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView valueView;
            View headerView;
            View lineView;
            String trackTitle = trackInfoTitle;
            valueView = trackInfoView.findViewById(R.id.title_text);
            if (valueView!=null) {
                // A missing title shows track_has_no_title; the other sections are hidden instead
                // of showing a placeholder.
                if (trackTitle==null || trackTitle.length()==0) {
                    trackTitle = getString(R.string.track_has_no_title);
                }
                valueView.setText(trackTitle);
            }
            headerView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            valueView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                if (headerView!=null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView!=null) {
                    valueView.setText(trackInfoArtist);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView!=null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView!=null) {
                    valueView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            valueView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                if (headerView!=null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView!=null) {
                    valueView.setText(trackInfoAlbum);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView!=null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView!=null) {
                    valueView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            valueView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear!=null && trackInfoYear.length()>0) {
                if (headerView!=null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView!=null) {
                    valueView.setText(trackInfoYear);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView!=null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView!=null) {
                    valueView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                if (headerView!=null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView!=null) {
                    valueView.setText(trackInfoShoutcast);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView!=null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView!=null) {
                    valueView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            valueView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                if (headerView!=null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView!=null) {
                    valueView.setText(trackInfoDescription);
                    valueView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out.
                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView!=null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView!=null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView!=null) {
                    valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            if (pendingTrackItem!=null) {
                final AudioItem trackItem = pendingTrackItem;
                // Live streams query remote metadata unless that URI failed last time; other items
                // are read from app assets or from a local path.
                boolean isRemote = trackItem.type.isLiveStream();
                if (isRemote) {
                    /* Remote track */
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        TrackInfoReceiver trackInfoReceiver = new TrackInfoReceiver() {
                            @Override
                            @SuppressWarnings("deprecation")
                            public void onReceiverGotTrackInfo(final ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(trackItem, shoutcastInfo);
                            }
                            @Override
                            @SuppressWarnings("deprecation")
                            public void onReceiverFailed() {
                                // The failing URI is remembered, so the next request for it skips
                                // the network and shows the info at once.
                                lastBadHtml = trackItem.uri;
                                currentInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler!=null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        @SuppressWarnings("deprecation")
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // The task runs off the UI thread; both callbacks post their dialog work
                        // back through uiHandler.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoReceiver);
                        currentInfoTask = remoteInfoTask;
                        String url = trackItem.uri;
                        remoteInfoTask.execute(new String[] { url });
                    } else {
                        // No fetch: the dialog shows the item's title and description with empty
                        // stream fields.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    /* Local or cached track */
                    pendingTrackItem = trackItem;
                    TrackInfoReceiver trackInfoReceiver = new TrackInfoReceiver() {
                        @Override
                        @SuppressWarnings("deprecation")
                        public void onReceiverGotTrackInfo(ShoutcastInfo shoutcastInfo) {
                            showTrackInfo(trackItem, shoutcastInfo);
                    }
                        @Override
                        @SuppressWarnings("deprecation")
                        public void onReceiverFailed() {
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler!=null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    @SuppressWarnings("deprecation")
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                    }
                    };
                    // Asset tracks are opened through AssetManager, with the audio folder prefixed
                    // when set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    boolean isAppAsset = trackItem.isAsset();
                    if (isAppAsset) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoReceiver);
                        currentInfoTask = assetTrackInfoTask;
                        try
                        {
                            // This path relies on playlist being set, as it was when the menu
                            // handler stored the item.
                            String filePath = trackItem.uri;
                            String audioFolder = playlist.audioFolder;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                filePath = audioFolder + "/" + filePath;
                            }
                            AssetFileDescriptor assetFile = getAssets().openFd(filePath);
                            assetTrackInfoTask.execute(assetFile);
                        }
                        catch (IOException ex)
                        {
                            // An asset that cannot be opened ends the fetch and falls back to the
                            // info dialog with the stored fields.
                            ex.printStackTrace();
                            currentInfoTask = null;
                            pendingTrackItem = null;
                        if (uiHandler!=null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                @SuppressWarnings("deprecation")
                                public void run() {
                                    if (uiHandler!=null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        }
                    } else {
                        // Any other item is read from its URI as a local path.
                        LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(trackInfoReceiver);
                        currentInfoTask = localTrackInfoTask;
                        localTrackInfoTask.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                // With no item pending, the progress dialog is swapped straight for the info
                // dialog built from the stored fields.
                if (uiHandler!=null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }


    /**
     * Seeds the manager with a fresh playlist that has the same path, id and modes but no items,
     * then asks it to expand from the four resource arrays and save to the playlist file. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR, with refresh progress shown meanwhile.
     */
    private void expandPlaylist () {
        Intent intent = new Intent(
                "com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio568068_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio568068" + "/" + "playlist_1008113_864152_568068";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist initialPlaylist = builder.build();
        Audio568068_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568068_track_files);
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568068_track_titles);
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568068_track_descriptions);
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568068_track_types);
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.FILENAME", "Audio568068_playlist.json");
        /* Whenever we expand, it's a fresh playlist -- need to write it! */
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshState();
    }

    /**
     * The manager is given this screen's playlist before the SAVE intent, which carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.action.SAVE", null, this, Audio568068_PlaylistManager.class);
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.FILENAME", "Audio568068_playlist.json");
        Audio568068_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The max age is passed as given; the result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.action.LOAD", null, this, Audio568068_PlaylistManager.class);
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.FILENAME", "Audio568068_playlist.json");
        intent.putExtra("com.fenvirel.noahwanitaku2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    /**
     * Selects the index, hands this playlist to the service and asks it to play that index.
     * Nothing is sent when the adapter has no item at the index or no service reference is set.
     */
    private void playTrack(int index) {
        if (playlist!=null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter's playlist, which refreshList keeps in step with the
        // field.
        AudioItem startItem = (adapter==null ? null : (adapter.playlist != null ? adapter.playlist.getItem(index) : null));
        if (startItem!=null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount=0;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvirel.noahwanitaku2019.extra.TRACK_INDEX", index);
                this.startService(intent);
                // The cached title view is dropped so the next title update looks it up again.
                titleView = null;
                // If not bound, the play intent is reused to bind again and onServiceConnected
                // refreshes the UI; otherwise the UI refreshes now.
                if (!audioBound) {
                    audioBindPending = true;
                    this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Called from task callbacks. It clears the task state at once and posts the dialog work to
     * uiHandler, so the fields it sets and the dialogs it shows are handled on the UI thread.
     */
    private void showTrackInfo (final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        currentInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler!=null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String trackInfoShoutcast;
                    String trackInfoTitle = "";
                    String line = System.getProperty("line.separator");
                    // The empty info is compared by reference with ShoutcastInfo.empty(); any
                    // other instance counts as real data and adds the stream title and listener
                    // figures.
                    if (shoutcastInfo!=null && shoutcastInfo!=ShoutcastInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        // The stream title follows the track title after two line separators,
                        // leaving a blank line between them.
                        if (shoutcastInfo.getStreamTitle().length()>0) {
                            trackInfoTitle += line + line + shoutcastInfo.getStreamTitle();
                        }
                        // A nonzero status reads as online, zero as offline.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += line
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        trackInfoShoutcast += line
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        trackInfoShoutcast += line
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        trackInfoShoutcast += line
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Album, artist and year are cleared here on every fill, so their sections
                    // stay hidden in the dialog.
                    Audio568068.this.trackInfoTitle = trackInfoTitle;
                    Audio568068.this.trackInfoAlbum = "";
                    Audio568068.this.trackInfoArtist = "";
                    Audio568068.this.trackInfoYear = "";
                    Audio568068.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio568068.this.trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * False for a null URI or for the one that failed last; any other URI is fetched.
     */
    private boolean hasNewHtml (String uri) {
        return (uri!=null && !uri.equals(lastBadHtml));
    }

    /**
     * Empty text shows nothing; the Toast is created on first use and reused after.
     */
    private void showToast(String text) {
        if (text!=null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the shared static checker whether a parent screen is reachable, passing "material".
     */
    @Override
    protected boolean isParentReachable( )
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray( )
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

	/**
	 * The sync task now running, or null; startCacheSync and onStop cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	/** One cache sync at a time: a running one is cancelled first, as onStop does. */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Audio568068.this;
		cacheSyncTask.execute();
	}

    /**
     * One checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Inner task with an explicit activity reference; it returns a Boolean saying whether any
     * cache entry changed, so the list is rebound only then.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio568068 activity;

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast and unboxing hold.
			Boolean changeFlag = (Boolean)result;
			// A cancelled task skips the rebind; cancel comes when a newer sync starts or the
			// activity stops.
			if (!isCancelled()) {
				if (changeFlag && activity.recyclerView!=null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] unused) {
			boolean changeFlag = false;
			// Without a playlist or a cache service the sync reports no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				String sdState = Environment.getExternalStorageState();
				// Read-only storage still counts as available, since the checks only test whether
				// files exist.
				boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(sdState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState));
				// Whether queued downloads may start now, as decided by NetworkChecker.
				boolean autoCache = NetworkChecker.isAutoDownloadAllowed();
				// With a service set the loop also updates playing states; without one only the
				// file checks run.
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isPlayingPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, isPlayingPlaylist is false, so
						// no row is marked as playing below whatever the URI comparison gives.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked before each track and ends the loop early.
						if (!isCancelled()) {
							AudioItem trackItem = activity.playlist.getItem(i);
							if (trackItem != null) {
								String trackURL = trackItem.uri;
								boolean isCurrentTrack = false;
								if (currentItem!=null && trackItem.uri!=null && currentItem.uri!=null) {
									// URIs are normalized and compared ignoring case, so two
									// spellings of the same address count as one track.
									isCurrentTrack = AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
								}
								if (activity.audioCacheService.hasEntry(trackURL)) {
									CacheItem cacheEntry = activity.audioCacheService.getItem(trackURL);
									// A downloaded entry whose file is gone, or whose storage is
									// unavailable, is marked not retained. An entry in DOWNLOADED
									// state without the downloaded flag is retained when its file
									// exists and reset to NONE otherwise.
									if (cacheEntry.downloaded) {
										boolean fileExists = storageAvailable && activity.cacheFileExists(cacheEntry.filename);
										if (!fileExists) {
											activity.audioCacheService.setRetained(trackURL, false);
											changeFlag = true;
										}
									} else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = storageAvailable && activity.cacheFileExists(cacheEntry.filename);
										if (fileExists) {
											activity.audioCacheService.setRetained(trackURL, true);
										} else {
											activity.audioCacheService.setStatus(trackURL, CacheItem.CacheState.NONE);
										}
										changeFlag = true;
									}
									CacheItem.CacheState cacheItemState = cacheEntry.state;
									// Queued entries start downloading when auto download is
									// allowed; PLAYING or STREAMING entries that are not the
									// service's current track are set to STOPPED.
									if (autoCache && cacheItemState == CacheItem.CacheState.QUEUED) {
										if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
											activity.audioCacheService.downloadIfAbsent(trackItem.uri);
										}
									} else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
										activity.audioCacheService.setStatus(trackURL, CacheItem.CacheState.STOPPED);
										changeFlag = true;
									}
								}
								// The current track's entry mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED while paused; in any other state
								// it is skipped without counting as a change.
								if (isPlayingPlaylist && isCurrentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(trackURL, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setStatus(trackURL, CacheItem.CacheState.PLAYING);
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(trackURL, CacheItem.CacheState.PAUSED);
									} else {
										continue;
									}
									changeFlag = true;
								}
							}
						} else {
							break;
						}
					}
				} else {
					// No service set: only the file checks run, and queued or playing states are
					// left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (!isCancelled()) {
							AudioItem trackItem = activity.playlist.getItem(i);
							if (trackItem != null) {
								String trackURL = trackItem.uri;
								if (activity.audioCacheService.hasEntry(trackURL)) {
									CacheItem cacheEntry = activity.audioCacheService.getItem(trackURL);
									if (cacheEntry.downloaded) {
										boolean fileExists = storageAvailable && activity.cacheFileExists(cacheEntry.filename);
										if (!fileExists) {
											activity.audioCacheService.setRetained(trackURL, false);
											changeFlag = true;
										}
									} else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = storageAvailable && activity.cacheFileExists(cacheEntry.filename);
										if (fileExists) {
											activity.audioCacheService.setRetained(trackURL, true);
										} else {
											activity.audioCacheService.setStatus(trackURL, CacheItem.CacheState.NONE);
										}
										changeFlag = true;
									}
								}
							}
						} else {
							break;
						}
					}
				}
			}
			// Boxed into a Boolean for onPostExecute.
			return changeFlag;
		}


		/**
		 * Nothing to undo here; once cancelled, onPostExecute is not called for this task.
		 */
		@Override
		protected void onCancelled() {

		}

	}
}
