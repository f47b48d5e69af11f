/*
 * Holds the numbers and title read from a stream server's status page as public fields; every call
 * to empty() hands out the same single instance.
 */
package com.fenvirel.noahwanitaku2019;

/** What a stream server's status page tells; empty() stands for a track without one. */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
