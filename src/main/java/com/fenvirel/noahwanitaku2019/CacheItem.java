/*
 * Holds one track's cache state, file name and download progress, and offers a single shared empty
 * entry.
 */
package com.fenvirel.noahwanitaku2019;

/** The cache entry of one track: its file, relative to the map's directory, and its state. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this one instance, so writing its fields changes what all callers
     * see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String filename = "";
    /** Set while the downloaded file is kept. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
