/*
 * Drives the screen's context menu entries for download, playback and the cache under Robolectric
 * against a local HTTP server, then checks the files on disk, the saved cache map, the player and
 * the local broadcasts. Each test gets a fresh Host, which acts as a new process. It also gets a
 * server with five tracks whose playlist is saved before launch, so row positions 0 to 4 follow
 * the paths in order. Most steps choose a menu entry and then settle the host, so that started
 * service intents and posted work run to the end before anything is asserted.
 */
package com.fenvirel.noahwanitaku2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of the cache service's local broadcast actions; tests append DELETED,
     * ALREADY_IN_CACHE or LOADED to listen for one.
     */
    private static final String CACHE = "com.fenvirel.noahwanitaku2019.AudioCache.broadcast.";
    /**
     * Body served for both normal tracks; a finished download must hold exactly these bytes.
     */
    private static final byte[] AUDIO = "RIFF and some audio".getBytes(StandardCharsets.UTF_8);

    private LocalServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.serve("/a.wav", 200, "audio/wav", AUDIO);
        server.serve("/b.wav", 200, "audio/wav", AUDIO);
        // Served slowly, so a download of it is still running when the test cancels it.
        server.serveSlowly("/slow.wav");
        // An HTML answer under a .wav path, and after it a 404, both of which a download must
        // refuse.
        server.serve("/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        server.serve("/missing.wav", 404, "text/plain", new byte[0]);
        host = new Host();
        // A saved playlist of tracks on the test's server, loaded at the start.
        JSONArray items = new JSONArray();
        // This order fixes the row positions the tests pass to Host.choose: 0 is a.wav, 2 is
        // slow.wav, 4 is missing.wav.
        for (String path : new String[] {"/a.wav", "/b.wav", "/slow.wav", "/page.wav", "/missing.wav"}) {
            items.put(new JSONObject().put("uri", server.url(path)).put("title", path).put("type", "AUDIO"));
        }
        // The id names the screen's class, so the screen takes this saved list as its own playlist
        // at launch.
        JSONObject playlist = new JSONObject().put("time", System.currentTimeMillis())
                .put("id", Audio568068.class.getName()).put("items", items);
        Files.write(host.app.getFileStreamPath("Audio568068_playlist.json").toPath(),
                playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Reads a cache map straight from the stored file rather than from the service's memory, so an
     * assertion on it proves the data was written.
     */
    private static AudioCacheMap readMap(Context context, String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.read(context, filename);
        return map;
    }

    /**
     * Download on row 0 must fetch the file to its cache path, save it as downloaded in
     * audio_cache.dat, and then start streaming that very track.
     */
    @Test
    public void downloadFetchesRecordsAndPlaysTheTrack() throws Exception {
        Audio568068 activity = host.launch();
        String uri = server.url("/a.wav");
        Host.choose(activity, 0, "Download");
        host.settle();

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(host.cache.getPath(uri)).toPath()));
        CacheItem saved = readMap(activity, "audio_cache.dat").getItem(uri);
        assertTrue(saved.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
        assertEquals(uri, host.audio.getCurrentItem().uri);
    }

    @Test
    public void aPlayerWithoutThePlaylistLoadsItToPlayTheDownload() {
        Audio568068 activity = host.launch();
        Host.choose(activity, 1, "Download");
        // Drops the player's playlist after the download is asked for but before it finishes, so
        // playing it requires loading the screen's playlist again by its id.
        host.audio.setPlaylist(null);
        host.settle();

        assertTrue(host.audio.isPlaying());
        assertEquals(server.url("/b.wav"), host.audio.getCurrentItem().uri);
        assertEquals(Audio568068.class.getName(), host.audio.getPlaylist().id);
    }

    /**
     * Queue download must store the track while leaving the player stopped.
     */
    @Test
    public void queueDownloadFetchesWithoutPlaying() {
        Audio568068 activity = host.launch();
        Host.choose(activity, 1, "Queue download");
        host.settle();

        assertTrue(host.cache.isStored(server.url("/b.wav")));
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void cancelDownloadStopsARunningDownloadWhoseProgressShows() throws Exception {
        Audio568068 activity = host.launch();
        String uri = server.url("/slow.wav");
        // Recorded before the download starts, so the cancel broadcast cannot be missed.
        List<Intent> cancelled = host.record("com.fenvirel.noahwanitaku2019.FileDownloader.broadcast.CANCELLED");
        Host.choose(activity, 2, "Download");
        // Hands the download intent over without settling, because settling would wait for the
        // download worker and so for the slow track to finish.
        host.start(shadowOf(host.app).getNextStartedService());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification shows some progress, so the cancel hits a download that is
        // really transferring and not one still queued.
        Host.awaitOnMain(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(CacheItem.CacheState.DOWNLOADING, host.cache.getItem(uri).state);

        Host.choose(activity, 2, "Cancel download");
        host.start(shadowOf(host.app).getNextStartedService());
        // Waits for the downloader's cancel broadcast before settling and checking that the state
        // is CANCELLED and the partial file is gone.
        Host.awaitOnMain(() -> !cancelled.isEmpty());
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(uri).state);
        assertFalse(new File(host.cache.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        Audio568068 activity = host.launch();
        String uri = server.url("/b.wav");
        Host.choose(activity, 1, "Queue download");
        host.settle();
        File file = new File(host.cache.getPath(uri));
        // Listening starts only now, so the queued download's broadcasts are not counted and the
        // first recorded intent is the delete's, which names the track in FROM_URI.
        List<Intent> deleted = host.record(CACHE + "DELETED");

        Host.choose(activity, 1, "Delete download");
        host.settle();
        assertFalse(file.exists());
        assertEquals(uri, deleted.get(0).getStringExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI"));
        assertFalse(host.cache.isStored(uri));
    }

    @Test
    public void clearBufferResetsTheStoredProgressAndTheCurrentTracksPosition() {
        Audio568068 activity = host.launch();
        Host.choose(activity, 0, "Play");
        host.settle();
        // The player position and both stored progresses are moved away from zero, to 30000 and
        // 20000 ms, so that a reset shows.
        host.audio.seekTo(30000);
        host.cache.setProgress(server.url("/a.wav"), 30000);
        host.cache.setProgress(server.url("/b.wav"), 20000);

        // No settle follows these entries, so clearing takes effect at once; the playing track is
        // only required to be back under one second, not at exactly zero.
        Host.choose(activity, 0, "Clear buffer");
        Host.choose(activity, 1, "Clear buffer");
        assertTrue(host.audio.getCurrentPosition() < 1000);
        assertEquals(0, host.cache.getItem(server.url("/a.wav")).progress);
        assertEquals(0, host.cache.getItem(server.url("/b.wav")).progress);
    }

    @Test
    public void playPauseAndStopEntriesActOnTheirTrack() {
        Audio568068 activity = host.launch();
        Host.choose(activity, 1, "Play");
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());

        // Pause on row 0 while row 1 plays must leave playback running, since each entry acts only
        // on its own row's track.
        Host.choose(activity, 0, "Pause");
        host.settle();
        assertTrue(host.audio.isPlaying());
        Host.choose(activity, 1, "Pause");
        host.settle();
        assertTrue(host.audio.isPaused());
        Host.choose(activity, 1, "Stop");
        host.settle();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void aDownloadWhileOfflineIsRefusedAndAStoredFileIsAlreadyInTheCache() throws Exception {
        Audio568068 activity = host.launch();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself offline; the online value is kept so it
        // can be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.choose(activity, 0, "Download");
        host.settle();
        // A refused download leaves not even a cache entry behind.
        assertFalse(host.cache.hasEntry(server.url("/a.wav")));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        Host.choose(activity, 1, "Queue download");
        host.settle();
        // Neither refusal counts as a download: the one that ran drops the notification and saves.
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Read from the stored file, so the finished download was also saved to disk.
        assertTrue(readMap(activity, "audio_cache.dat").isStored(server.url("/b.wav")));
        // Recorded only now, so earlier broadcasts are not counted; a second request for a stored
        // file must broadcast ALREADY_IN_CACHE exactly once and show no notification.
        List<Intent> already = host.record(CACHE + "ALREADY_IN_CACHE");
        Host.choose(activity, 1, "Queue download");
        host.settle();
        assertEquals(1, already.size());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void theCacheIsSavedAndLoadedAgainAtTheNextStart() {
        Audio568068 activity = host.launch();
        Host.choose(activity, 1, "Queue download");
        host.settle();
        // Ends the screen and the cache service; the new Host then clears the shared state, so the
        // download can only be found if it is read back from storage.
        host.endProcess();

        host = new Host();
        host.launch();
        assertTrue(host.cache.isStored(server.url("/b.wav")));
    }

    @Test
    public void theOldCacheFileIsMergedOnceAndThenNeverLookedFor() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://old/track.wav", CacheItem.CacheState.DOWNLOADED);
        // A cache file under the old name exists before the first launch.
        old.write(host.app, "Audio568068_cache.dat");
        host.launch();
        // The first launch takes in the old file's entries and deletes the file.
        assertTrue(host.cache.hasEntry("http://old/track.wav"));
        assertFalse(host.app.getFileStreamPath("Audio568068_cache.dat").exists());
        host.endProcess();

        // A second old file, this one holding no entries, must be left alone and must not disturb
        // the entry merged earlier.
        new AudioCacheMap(null).write(host.app, "Audio568068_cache.dat");
        host = new Host();
        host.launch();
        assertTrue(host.app.getFileStreamPath("Audio568068_cache.dat").exists());
        assertTrue(host.cache.hasEntry("http://old/track.wav"));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
        host.launch();
        String uri = server.url("/a.wav");
        // A target path in the cache directory, under another name than the one the cache would
        // choose.
        String path = new File(new AudioCacheMap(null).getDirectory(), "other.wav").getPath();
        // Starts the downloader directly, naming both the target path and the cache file in which
        // the result is recorded.
        host.start(new Intent(host.app, FileDownloader.class)
                .putExtra("com.fenvirel.noahwanitaku2019.extra.FROM_URI", uri)
                .putExtra("com.fenvirel.noahwanitaku2019.extra.TO_PATH", path)
                .putExtra("com.fenvirel.noahwanitaku2019.extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.settle();

        AudioCacheMap other = readMap(host.app, "other_cache.dat");
        assertTrue(other.isStored(uri));
        assertEquals(path, other.getPath(uri));
        // The current cache stays untouched; only other_cache.dat records the download.
        assertFalse(host.cache.hasEntry(uri));
    }

    @Test
    public void aLoadOfAnotherCacheFileMakesItCurrentAndCanBeRepeated() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("http://other/track.wav", CacheItem.CacheState.DOWNLOADED);
        other.write(host.app, "other_cache.dat");
        host.launch();
        List<Intent> loaded = host.record(CACHE + "LOADED");
        // Loading the same file twice must broadcast LOADED both times, even when that file is
        // already current.
        for (int i = 0; i < 2; ++i) {
            host.start(new Intent("com.fenvirel.noahwanitaku2019.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                    .putExtra("com.fenvirel.noahwanitaku2019.extra.FILENAME", "other_cache.dat"));
            host.settle();
        }

        assertEquals(2, loaded.size());
        assertEquals("other_cache.dat", host.cache.currentFilename);
        assertTrue(host.cache.hasEntry("http://other/track.wav"));
    }

    @Test
    public void cacheSyncClearsTheMarkOfAFileThatIsGone() {
        Audio568068 activity = host.launch();
        String uri = server.url("/b.wav");
        Host.choose(activity, 1, "Queue download");
        host.settle();
        // The file goes while the process lives; finishing only the screen keeps the cache
        // service, whose sync at the next launch must drop the mark.
        assertTrue(new File(host.cache.getPath(uri)).delete());
        host.finish();

        host.launch();
        assertFalse(host.cache.isStored(uri));
    }

    @Test
    public void aFreshStartClearsTheMarkOfAFileThatIsGoneOnceCacheAndPlaylistAreLoaded() {
        Audio568068 activity = host.launch();
        String uri = server.url("/b.wav");
        Host.choose(activity, 1, "Queue download");
        host.settle();
        File file = new File(host.cache.getPath(uri));
        // Here the file goes between processes, so the mark may only be cleared at the fresh start
        // once both the cache and the playlist are loaded.
        host.endProcess();
        assertTrue(file.delete());

        host = new Host();
        host.launch();
        assertFalse(host.cache.isStored(uri));
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorIsRefused() {
        Audio568068 activity = host.launch();
        // Both refused downloads are queued before a single settle works them off.
        Host.choose(activity, 3, "Queue download");
        Host.choose(activity, 4, "Queue download");
        host.settle();

        for (String path : new String[] {"/page.wav", "/missing.wav"}) {
            assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(server.url(path)).state);
            // A refusal leaves ERROR as the state and no file, not even a partial one.
            assertFalse(new File(host.cache.getPath(server.url(path))).exists());
        }
    }

    @Test
    public void theMapReadsBackWhatItWrote() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Only a.wav gets a path, so only it counts as stored after reading back; b.wav has just a
        // state.
        map.setPath("http://x/a.wav", map.newPathFor("http://x/a.wav"));
        map.setRetained("http://x/a.wav", true);
        map.setState("http://x/a.wav", CacheItem.CacheState.PAUSED);
        map.setProgress("http://x/a.wav", 1234);
        map.setState("http://x/b.wav", CacheItem.CacheState.QUEUED);
        map.write(host.app, "map.dat");

        AudioCacheMap read = readMap(host.app, "map.dat");
        assertEquals(map.getPath("http://x/a.wav"), read.getPath("http://x/a.wav"));
        assertTrue(read.isStored("http://x/a.wav"));
        assertEquals(CacheItem.CacheState.PAUSED, read.getState("http://x/a.wav"));
        assertEquals(1234, read.getItem("http://x/a.wav").progress);
        assertEquals(CacheItem.CacheState.QUEUED, read.getState("http://x/b.wav"));
        assertFalse(read.isStored("http://x/b.wav"));
    }
}
