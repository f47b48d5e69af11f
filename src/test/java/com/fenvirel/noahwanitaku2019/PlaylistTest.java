/*
 * Covers two things. The first is how Audio568068_PlaylistManager loads, expands, saves and
 * cancels the playlist file, and the status it reports through getStatus. The second is how
 * Playlist moves its current index under each repeat, advance and shuffle mode. Manager requests
 * are started as intents whose actions are built from MANAGER and whose extras are built from
 * EXTRA. The freshness tests age the saved file by rewriting its "time" field. The Playlist tests
 * build lists in memory with playlistOf, with no activity involved.
 */
package com.fenvirel.noahwanitaku2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FILE = "Audio568068_playlist.json";
    /**
     * These prefixes must match the manager's action and extra strings character for character, or
     * the intents reach the manager under unknown names.
     */
    private static final String MANAGER = "com.fenvirel.noahwanitaku2019.Audio568068.PlaylistManager.";
    private static final String EXTRA = "com.fenvirel.noahwanitaku2019.PlaylistManager.extra.";

    /**
     * Parses the saved JSON, replaces only its "time" value and writes the file back. This lets a
     * test age the file without waiting.
     */
    private static void rewriteFileTime(Context context, long time) throws Exception {
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("time", time).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The status is read only after settle, so it reflects the finished LOAD request with the
     * given maximum age in milliseconds.
     */
    private static PlaylistStatus load(Host host, long maxAge) {
        host.start(new Intent(MANAGER + "action.LOAD", null, host.app, Audio568068_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.settle();
        return Audio568068_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() throws Exception {
        Host host = new Host();
        Audio568068 activity = host.launch();

        // With no file on disk, launch expands the shipped tracks and writes them out. The item at
        // index 1 comes from "track_2.wav".
        assertEquals(PlaylistStatus.SAVED, Audio568068_PlaylistManager.getStatus(activity));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(activity.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        assertEquals(3, saved.getJSONArray("items").length());
        assertEquals("track_2.wav", Host.playlist(activity).getItem(1).uri);
    }

    @Test
    public void startWithinADayListsTheSavedPlaylistAndAnOlderFileIsExpandedAgain() throws Exception {
        Host host = new Host();
        Audio568068 activity = host.launch();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        host.settle();
        host.finish();

        host = new Host();
        activity = host.launch();
        // The index reached by two taps on next was saved, so a launch within a day restores row
        // 2.
        assertEquals(2, Host.playlist(activity).getCurrentIndex());
        host.finish();

        // A "time" two days back, at 2 × 86400000 ms, makes the file too old. Launch then expands
        // afresh, starting at index 0 with three items.
        rewriteFileTime(activity, System.currentTimeMillis() - 2 * 86400000L);
        host = new Host();
        activity = host.launch();
        assertEquals(0, Host.playlist(activity).getCurrentIndex());
        assertEquals(3, Host.playlist(activity).size());
    }

    @Test
    public void aDamagedFileIsExpandedAgain() throws Exception {
        Host host = new Host();
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // This JSON is cut off and cannot be parsed, so launch must fall back to expanding the
            // tracks and saving them.
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        Audio568068 activity = host.launch();

        assertEquals(3, Host.playlist(activity).size());
        assertEquals(PlaylistStatus.SAVED, Audio568068_PlaylistManager.getStatus(activity));
    }

    @Test
    public void loadAcceptsAFileUpToItsMaxAgeOrAnyAgeForZero() throws Exception {
        Host host = new Host();
        host.launch();
        host.finish();

        // For a file 5 s old: a 60000 ms limit gives FRESH, a 1000 ms limit gives STALE, and 0
        // accepts any age. A "time" 60 s in the future is STALE even under a one-day limit.
        rewriteFileTime(host.app, System.currentTimeMillis() - 5000);
        assertEquals(PlaylistStatus.FRESH, load(host, 60000));
        assertEquals(PlaylistStatus.STALE, load(host, 1000));
        assertEquals(PlaylistStatus.FRESH, load(host, 0));
        rewriteFileTime(host.app, System.currentTimeMillis() + 60000);
        assertEquals(PlaylistStatus.STALE, load(host, 86400000));
    }

    @Test
    public void refreshShowsItsProgressUntilTheExpansionEnds() {
        Host host = new Host();
        Audio568068 activity = host.launch();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        Playlist before = Host.playlist(activity);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the expansion runs, and it collapses
        // after settle.
        assertTrue(refresh.isActionViewExpanded());
        // The playlist handed to the manager keeps its version and source name when expanded.
        Audio568068_PlaylistManager.getCurrentPlaylist().version = "2";
        Audio568068_PlaylistManager.getCurrentPlaylist().sourceName = "Tracks";
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The expansion gives the activity a new Playlist object, and the status ends at SAVED.
        assertNotSame(before, Host.playlist(activity));
        assertEquals("2", Host.playlist(activity).version);
        assertEquals("Tracks", Host.playlist(activity).sourceName);
        assertEquals(PlaylistStatus.SAVED, Audio568068_PlaylistManager.getStatus(activity));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() {
        Host host = new Host();
        host.launch();
        // The CANCEL request comes before both requests below. The later LOAD then ends as
        // CANCELLED_LOADING, and the later EXPAND ends as CANCELLED_EXPANDING.
        host.start(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio568068_PlaylistManager.class));

        assertEquals(PlaylistStatus.CANCELLED_LOADING, load(host, 0));
        host.start(new Intent(MANAGER + "action.EXPAND", null, host.app, Audio568068_PlaylistManager.class));
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio568068_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aScreenOpenedAgainInTheSameProcessListsTheTracks() {
        Host host = new Host();
        host.launch();
        host.finish();

        // The same Host launches the screen again after finish, and the list must still show all
        // three rows.
        Audio568068 again = host.launch();
        RecyclerView list = again.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void previousAndNextWithoutPlaybackMoveTheMarkedRow() {
        Host host = new Host();
        Audio568068 activity = host.launch();

        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(1, Host.playlist(activity).getCurrentIndex());
        // With nothing playing, next and previous only move the marked row. Going back twice from
        // row 1 wraps to row 2, and the player stays stopped.
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals(2, Host.playlist(activity).getCurrentIndex());
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatChoicesSurviveARestart() {
        Host host = new Host();
        Audio568068 activity = host.launch();
        // These clicks are not followed by settle, yet the choices must still be saved by the time
        // the next launch reads them.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        host.finish();

        activity = new Host().launch();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, Host.playlist(activity).playlistMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.playlist(activity).repeatMode);
    }

    /**
     * Each item's uri is "track_" plus its index. The current index starts on the last item, which
     * is -1 for an empty list.
     */
    private static Playlist playlistOf(int size, Playlist.RepeatMode repeatMode) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; ++i) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = "track_" + i;
            playlist.items.add(builder.build());
        }
        playlist.repeatMode = repeatMode;
        playlist.setCurrentIndex(size - 1);
        return playlist;
    }

    @Test
    public void theListsEndsWrapByAdvanceAndRepeatMode() {
        Playlist playlist = playlistOf(3, Playlist.RepeatMode.OFF);
        // With repeat OFF, an AUTOMATIC advance at the end returns false and leaves the index at
        // 2. A MANUAL advance wraps to 0 and returns true, and previous from 0 wraps back to 2.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist = playlistOf(3, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist = playlistOf(3, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK holds the index for an AUTOMATIC advance but still moves on for a MANUAL one.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // An empty list cannot advance even under ALL_TRACKS, and it has no current item.
        assertFalse(playlistOf(0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceMode.MANUAL));
        assertNull(playlistOf(0, Playlist.RepeatMode.OFF).getCurrentItem());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = playlistOf(3, Playlist.RepeatMode.OFF);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // The order 2, 0, 1 makes index 2 the first step. Advancing then gives 0 and then 1. At
        // the end of the order, with repeat OFF, next returns false, and previous steps back one
        // place in the order, from 1 to 0.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);

        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }
}
