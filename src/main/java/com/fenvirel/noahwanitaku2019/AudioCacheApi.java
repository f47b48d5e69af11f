/*
 * Declares the cache operations: starting and deleting downloads by uri, looking up an entry's
 * item and path, and setting an entry's status, progress and retained flag.
 */
package com.fenvirel.noahwanitaku2019;

/** What the download cache offers its clients, keyed by track uri. */
public interface AudioCacheApi {

    boolean download(String uri, boolean overwrite, boolean play, android.app.PendingIntent autoplayIntent);

    boolean downloadIfAbsent(String uri);

    boolean deleteCached(String uri);

    boolean isStored(String uri);

    boolean hasEntry(String name);

    CacheItem getItem(String name);

    String getPath(String name);

    void setStatus(String name, CacheItem.CacheState status);

    void setProgress(String name, int progress);

    void setRetained(String name, boolean retained);
}
