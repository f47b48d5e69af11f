/*
 * Callback told the new cache state of a file, keyed by its name.
 */
package com.fenvirel.noahwanitaku2019;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
