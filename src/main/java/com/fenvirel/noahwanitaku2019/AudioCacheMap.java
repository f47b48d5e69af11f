/*
 * Holds a CacheItem per uri in a ConcurrentHashMap. Writes go through entry(), which creates a
 * blank item on first use, while reads return CacheItem.empty() for unknown uris without adding
 * anything. setState notifies listener only on a real change, and setPath hands a replaced file to
 * a FileDeleteTask whose result goes to deleteCallback. write and read share one binary layout: a
 * version, a count, then uri, filename, downloaded, state name and progress for each entry.
 */
package com.fenvirel.noahwanitaku2019;

import android.content.Context;
import android.os.Environment;

import com.fenvirel.noahwanitaku2019.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries keyed by track uri, with file names relative to the cache
 * directory on external storage. It reads and writes itself for AudioCacheLoader and
 * AudioCacheSaver.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String fileName, String relativePath, boolean succeeded);
    }

    /**
     * A single shared instance with no delete callback.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    /**
     * write puts this first and read checks it first, so a file with any other leading int is
     * rejected.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Both fields are volatile, and each use copies the field into a local before the null check,
     * so a listener or callback set from another thread is seen.
     */
    public volatile StatusListener listener;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + getClass().getPackage().getName() + "/files/audio").getPath();
    }

    /**
     * Every setter goes through here, so setting anything on an unknown uri leaves an entry
     * behind.
     */
    private CacheItem entry(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = new CacheItem();
            entries.put(uri, item);
        }
        return item;
    }

    /** Copies the other map's entries into this one, in place of this map's own for the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // Only references are copied, so the same CacheItem objects are shared, and later changes
        // through either map show in both.
        entries.putAll(other.entries);
    }

    public void setState(String uri, CacheState state) {
        CacheItem item = entry(uri);
        // An equal state is skipped, so setting DOWNLOADED twice notifies the listener once.
        if (item.state != state) {
            item.state = state;
            StatusListener statusListener = listener;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    public CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public boolean hasEntry(String uri) {
        // A null uri gives false instead of reaching ConcurrentHashMap, which rejects null keys.
        return uri != null && entries.containsKey(uri);
    }

    /** True when the track's downloaded file is kept. */
    public boolean isStored(String uri) {
        return getItem(uri).downloaded;
    }

    public CacheItem getItem(String uri) {
        // A null uri is guarded the same way, and a lookup never adds an entry.
        CacheItem item = uri == null ? null : entries.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    /** The full path of the track's file, empty when it has none. */
    public String getPath(String uri) {
        String filename = getItem(uri).filename;
        // For example, filename "ab_1_x.mp3" gives getDirectory() + "/ab_1_x.mp3".
        return filename.length() == 0 ? "" : new File(getDirectory(), filename).getPath();
    }

    /** A path in the cache directory that no earlier download of the uri used. */
    public String newPathFor(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis() + "_" + name).getPath();
    }

    /** Points the uri at path; the file it pointed at before is deleted and reported to deleteCallback. */
    public void setPath(final String uri, String path) {
        CacheItem item = entry(uri);
        // Only the name is kept, and getPath later joins it to getDirectory() whatever directory
        // path came from.
        String filename = new File(path).getName();
        final String oldFilename = item.filename;
        item.filename = filename;
        // Nothing is deleted when there was no earlier file or the same name is set again, so
        // recording one download twice keeps its file.
        if (oldFilename.length() > 0 && !oldFilename.equals(filename)) {
            File oldFile = new File(getDirectory(), oldFilename);
            if (oldFile.exists()) {
                // The deletion runs asynchronously, so the callback fires after setPath returns,
                // with the uri as fileName and the old name as relativePath.
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onResult(boolean succeeded) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleteResult(uri, oldFilename, succeeded);
                        }
                    }
                }).execute(oldFile.getPath());
            }
        }
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public void setRetained(String uri, boolean retained) {
        // The retained flag is the downloaded field that isStored reads.
        entry(uri).downloaded = retained;
    }

    /** Writes the map to that file of the app's private files. */
    public void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name, and closing the stream flushes the
        // buffer even when a write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FORMAT_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                // The field order must match read exactly.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    /** Adds the entries of that file of the app's private files. */
    public void read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache file format");
            }
            // A count of 0 or less reads no entries. Existing entries are kept, and entries for
            // the same uri are replaced.
            for (int count = in.readInt(); count > 0; --count) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name that is not a CacheState, and
                // the catch below turns it into an IOException.
                item.state = CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                entries.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache state", e);
        }
    }
}
