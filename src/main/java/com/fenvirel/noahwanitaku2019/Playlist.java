/*
 * Holds a playlist's tracks, current index and play modes, and saves or restores them as JSON.
 * PlaylistExpander builds a new playlist from parallel string arrays, and Builder builds one from
 * its own fields. PlaylistFile either reads a saved file, whose JSON the constructor turns back
 * into a playlist, or writes one with a "time" stamp. next and previous step through items
 * directly in SEQUENTIAL mode, or through shuffleOrder in SHUFFLE mode, which is rebuilt whenever
 * its length no longer matches the item count. currentIndex is stored unchecked, and every reader
 * checks it against the item range.
 */
package com.fenvirel.noahwanitaku2019;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a playlist screen with the current track and the play order. In SHUFFLE mode
 * previous and next follow shuffleOrder, a permutation of the item indexes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is the user's previous or next, AUTOMATIC the move when a track ends. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String path;
    public String audioFolder;
    public String rootDir;
    public String folder;
    public String sourceName;
    public String version;
    public int flags;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long createdTime;
    public Builder.ExpanderState expandState;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Indexes into items in play order; null until shuffle() or a load sets it.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * May lie outside items, for example after setCurrentIndex(-1); readers treat that as no
     * current track.
     */
    private int currentIndex;

    Playlist() {
    }

    /** The playlist that file holds after a successful load. */
    public Playlist(PlaylistFile file, Context context) {
        // json is set only by a load that ended DONE, so the file must have loaded successfully
        // before this runs.
        JSONObject json = file.json;
        // rootDir is not saved; it comes from the context on every load.
        rootDir = context.getFilesDir().getPath();
        id = optString(json, "id");
        path = optString(json, "path");
        audioFolder = optString(json, "audioFolder");
        createdTime = json.optLong("createdTime");
        // A missing key keeps the default. An unknown name makes valueOf throw
        // IllegalArgumentException out of the constructor.
        playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", playlistMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        playerState = AudioService.State.valueOf(json.optString("playerState", playerState.name()));
        // A missing index reads as 0.
        currentIndex = json.optInt("currentIndex");
        JSONArray array = json.optJSONArray("items");
        // With no "items" array, the playlist stays empty.
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = optString(item, "uri");
            builder.title = optString(item, "title");
            builder.description = optString(item, "description");
            builder.type = AudioItem.TrackType.valueOf(item.optString("type", builder.type.name()));
            items.add(builder.build());
        }
        // Kept as saved; order() replaces it if its length differs from the loaded items.
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                shuffleOrder.add(array.optInt(i));
            }
        }
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for an absent key and for a JSON null, so both read as null rather
        // than the empty string that optString gives for an absent key.
        return json.isNull(key) ? null : json.optString(key);
    }

    private JSONObject toJson() throws JSONException {
        // Only these fields are saved, so folder, sourceName, version, flags, loadMode,
        // expandState and rootDir come back at their defaults. org.json removes a key that is put
        // with null, so null strings are left out and read back as null.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("path", path);
        json.put("audioFolder", audioFolder);
        json.put("createdTime", createdTime);
        json.put("playlistMode", playlistMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name()));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /** Nothing to prepare: the screen and the service share the main thread. */
    public static void prepareSync() {
    }

    public static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer can differ by device configuration.
        return context.getResources().getBoolean(R.bool.Audio568068_playlist_expandable);
    }

    public int size() {
        // items is public and may be set to null, which counts as empty.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when the playlist has no track at the current index. */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // There is no range check here; an out-of-range value makes getCurrentIndex return -1 and
        // getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Checking validity first means an out-of-range index never counts as current, even if it
        // equals the field.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of a track: its uri. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isSameAs(Playlist other) {
        // Identity is id plus path, each compared null-safely; two playlists with both values null
        // count as the same.
        return other != null && ObjectUtils.areEqual(id, other.id) && ObjectUtils.areEqual(path, other.path);
    }

    public void shuffle() {
        // Four items give a permutation such as [2, 0, 3, 1], and the new list replaces the old
        // one.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The play order in SHUFFLE mode, made anew when the items changed; null when sequential. */
    private List<Integer> order() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return null;
        }
        // Only the length is checked: a saved order of 3 with 4 items is rebuilt, but one of the
        // right length is kept as it is.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int positionOf(int index) {
        List<Integer> order = order();
        // In shuffle mode, an index missing from the order, such as -1, gives -1, so next starts
        // at position 0.
        return order == null ? index : order.indexOf(index);
    }

    private int indexAt(int position) {
        List<Integer> order = order();
        // Callers pass only positions in 0..size()-1.
        return order == null ? position : order.get(position);
    }

    /**
     * Moves to the next track in play order. At the end MANUAL wraps around; AUTOMATIC wraps only
     * with ALL_TRACKS and stays on the track with ONE_TRACK. False when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK repeats the current track on an automatic advance and leaves currentIndex
        // unchanged; a manual next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        // Sequential with 3 tracks and current 2: AUTOMATIC with OFF returns false and keeps 2,
        // while ALL_TRACKS or MANUAL moves to 0. In shuffle with order [2, 0, 1] and current 0,
        // position 1 + 1 = 2 gives index 1.
        if (position >= size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (size() > 0) {
            // Repeat mode is ignored here: position 0 wraps to size()-1.
            int position = positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? size() - 1 : position);
        }
    }

    /**
     * Copies its fields into a new Playlist as they are. An unset mode stays null and replaces the
     * Playlist default, and currentIndex starts at 0.
     */
    public static class Builder {

        public enum ExpanderState { STARTED, CANCELLED, FINISHED }

        public String path;
        public String id;
        public List<AudioItem> items;
        public long timestamp;
        public LoadMode loadMode;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public ExpanderState expanderState;
        private final String rootDir;

        public Builder(Context context) {
            rootDir = context.getFilesDir().getPath();
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.path = path;
            playlist.id = id;
            playlist.rootDir = rootDir;
            if (items != null) {
                // The list itself is used, not a copy, so later changes to it show in the
                // playlist; null keeps the empty list.
                playlist.items = items;
            }
            playlist.createdTime = timestamp;
            playlist.loadMode = loadMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expanderState;
            return playlist;
        }
    }

    /** The JSON file that a playlist is saved to and loaded from, with its write time. */
    public static class PlaylistFile {

        public enum FileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the reading loop.
         */
        public volatile FileState state;
        public long fileTime;
        private JSONObject json;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a damaged file ends FAILED. */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A chunk is read before the check, so on cancel that chunk is dropped and reading
                // stops.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                // The state stays CANCELLED and json is left unchanged.
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when "time" is absent, so a file without the stamp that write
                // adds ends FAILED.
                fileTime = json.getLong("time");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // Encoded as UTF-8 to match the decoding in load. "time" records the moment of
                // writing and becomes fileTime on the next load.
                out.write(playlist.toJson().put("time", System.currentTimeMillis()).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }

    /** Builds a playlist from the string arrays of track files, titles, descriptions and types. */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * PENDING until build starts, RUNNING while it builds and DONE when it ends; cancel() may
         * set CANCELLED from another thread at any point.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String sourceFolder;
        public String version;
        public String sourceName;
        public int flags;
        private final String id;
        private final String rootDir;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String id, String rootDir) {
            this.id = id;
            this.rootDir = rootDir;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The arrays are parallel: index i of each describes track i. build needs all four to be
         * set.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Null when cancelled or when the arrays differ in length. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            // For example, 3 files with 2 titles end DONE with a null result.
            if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
                state = ExpanderState.DONE;
                return null;
            }
            Playlist playlist = new Playlist();
            for (int i = 0; i < files.length; ++i) {
                // A cancel during the loop drops the partial playlist, and the state stays
                // CANCELLED.
                if (isCancelled()) {
                    return null;
                }
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                // An unknown type name throws IllegalArgumentException out of build.
                builder.type = AudioItem.TrackType.valueOf(types[i]);
                playlist.items.add(builder.build());
            }
            // Play and repeat modes keep the Playlist defaults, SEQUENTIAL and OFF.
            playlist.id = id;
            playlist.rootDir = rootDir;
            playlist.folder = sourceFolder;
            playlist.version = version;
            playlist.sourceName = sourceName;
            playlist.flags = flags;
            playlist.createdTime = System.currentTimeMillis();
            playlist.expandState = Builder.ExpanderState.FINISHED;
            state = ExpanderState.DONE;
            return playlist;
        }
    }
}
