/*
 * Robolectric tests that drive Audio568068 through its views, its options menu and the main
 * looper's clock. They then check the playback state that host.audio reports and the text and
 * visibility shown on screen. Each helper performs one action and then calls host.settle() before
 * the test asserts. endTrack moves the looper clock forward by a whole track so that the
 * end-of-track handling runs. The rows hold "Morning Tone", "Evening Tone" and "Night Tone" at
 * positions 0, 1 and 2.
 */
package com.fenvirel.noahwanitaku2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * JUnit 4 builds a new test instance for every test method, so each test launches against a
     * new Host.
     */
    private final Host host = new Host();

    private static String text(Audio568068 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getChildAt counts laid-out children, which matches the adapter position only while every row
     * is on screen. With three rows, all of them are.
     */
    private void tapRow(Audio568068 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(position).performClick();
        host.settle();
    }

    private void click(Audio568068 activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Sends the menu item with the given id straight to onOptionsItemSelected, as if it had been
     * picked from the options menu. The share, stop, shuffle and repeat tests all use this path.
     */
    private void play(Audio568068 activity, int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        host.settle();
    }

    /** Lets the playing track run to its end. */
    private void endTrack() {
        // idleFor runs every looper task that falls due within one track length, including the
        // completion the player schedules at the end of the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
        host.settle();
    }

    @Test
    public void aTapOnARowPlaysThatTrack() {
        Audio568068 activity = host.launch();
        tapRow(activity, 1);

        assertTrue(host.audio.isPlaying());
        assertEquals("Evening Tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The seek bar's maximum is the track length in milliseconds, and the total time is shown
        // as minutes:seconds.
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(activity, R.id.time_total));
        // After 3500 ms the display reads "0:03", so the seconds are cut off rather than rounded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(activity, R.id.time_current));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        Audio568068 activity = host.launch();
        click(activity, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals("Morning Tone", text(activity, R.id.track_title));

        click(activity, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertTrue(host.audio.isPlaying());

        click(activity, R.id.next);
        assertEquals("Evening Tone", text(activity, R.id.track_title));
        // Going back from row 1 reaches row 0, and going back again wraps round to the last row,
        // "Night Tone".
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Night Tone", text(activity, R.id.track_title));
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio568068 activity = host.launch();
        tapRow(activity, 0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // Calling the listener with fromUser set to true stands in for a drag. A progress of 30000
        // ms must move the player to that position and show "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, host.audio.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuEntries() {
        Audio568068 activity = host.launch();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        int accent = activity.getColor(R.color.accent);
        click(activity, R.id.indicator_shuffle);

        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        Playlist playing = host.audio.getPlaylist();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playing.playlistMode);
        List<Integer> order = new ArrayList<>(playing.shuffleOrder);
        Collections.sort(order);
        // Sorting the shuffle order must give exactly 0, 1, 2, so the order is a permutation of
        // the rows with no repeats or gaps.
        assertEquals(List.of(0, 1, 2), order);

        play(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.audio.getPlaylistMode());
        assertNotEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that the checked states reflect the mode that
        // was just chosen.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndMenuEntriesSet() {
        Audio568068 activity = host.launch();
        // Each tap moves the repeat mode one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and
        // back to OFF.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());

        play(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void stopAndShareInTheOptionsMenu() {
        Audio568068 activity = host.launch();
        tapRow(activity, 2);

        play(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is built from the title of the track now playing, which is row 2 here.
        assertEquals("Listening to Night Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        play(activity, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // The "AutoPlayTrack" extra holds a row index. Index 2 must start "Night Tone" with no tap
        // at all.
        Audio568068 activity = host.launch(new Intent(host.app, Audio568068.class).putExtra("AutoPlayTrack", 2));

        assertTrue(host.audio.isPlaying());
        assertEquals("Night Tone", text(activity, R.id.track_title));
    }

    @Test
    public void thePausedTracksTimeBlinks() {
        Audio568068 activity = host.launch();
        tapRow(activity, 0);
        click(activity, R.id.pause);
        View time = activity.findViewById(R.id.time_current);

        // While paused, the current time goes hidden after 500 ms and shows again after another
        // 500 ms. Once play resumes, it stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(activity, R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aFailingTrackIsTriedAgainThenItsErrorShowsAsTheTitle() {
        // Every source gets a track of TRACK_MILLIS with an error set for 1000 ms in, with what 1
        // and extra 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        Audio568068 activity = host.launch();
        // Recording begins after launch, so only the state broadcasts caused by the tap are
        // counted.
        List<Intent> states = host.record("com.fenvirel.noahwanitaku2019.broadcast.STATE_CHANGED");
        tapRow(activity, 1);

        // Each try fails a second into the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        host.settle();
        // Four "Preparing" broadcasts within five seconds means one first try plus three retries.
        // After the last failure, the player stops and the error text replaces the title.
        assertEquals(4, states.stream().filter(state -> "Preparing".equals(
                state.getStringExtra("com.fenvirel.noahwanitaku2019.extra.STATE"))).count());
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Evening Tone", text(activity, R.id.track_title));
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatMode() {
        Audio568068 activity = host.launch();
        tapRow(activity, 0);
        // With repeat OFF, the end of row 0 moves playback on to row 1.
        endTrack();

        assertTrue(host.audio.isPlaying());
        assertEquals("Evening Tone", text(activity, R.id.track_title));
    }

    @Test
    public void theLastTrackEndsByRepeatMode() {
        Audio568068 activity = host.launch();
        tapRow(activity, 2);
        // With repeat OFF, the end of the last row stops playback instead of wrapping.
        endTrack();
        assertTrue(host.audio.isStopped());

        click(activity, R.id.indicator_repeat);
        // The row has to be tapped again because playback stopped above. With ONE_TRACK, the end
        // of the track replays row 2.
        tapRow(activity, 2);
        endTrack();
        assertTrue(host.audio.isPlaying());
        assertEquals(2, host.audio.getPlaylist().getCurrentIndex());

        click(activity, R.id.indicator_repeat);
        // ALL_TRACKS wraps from the last row to row 0.
        endTrack();
        assertTrue(host.audio.isPlaying());
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void endingTracksFollowTheShuffleOrder() {
        Audio568068 activity = host.launch();
        click(activity, R.id.indicator_shuffle);
        List<Integer> order = host.audio.getPlaylist().shuffleOrder;
        // Playback starts at the first entry of the shuffle order. Each end moves to the next
        // entry, and with repeat OFF it stops after the third.
        tapRow(activity, order.get(0));

        endTrack();
        assertEquals((int) order.get(1), host.audio.getPlaylist().getCurrentIndex());
        endTrack();
        assertEquals((int) order.get(2), host.audio.getPlaylist().getCurrentIndex());
        endTrack();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void aTransientFocusLossPausesUntilFocusReturns() {
        Audio568068 activity = host.launch();
        tapRow(activity, 0);

        // These calls go straight to the focus callback with no settle step. A transient loss
        // pauses and a gain resumes. A permanent loss also pauses, but the gain that follows does
        // not resume.
        host.audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(host.audio.isPaused());
        host.audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.audio.isPlaying());
        host.audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.audio.isPaused());
    }
}
