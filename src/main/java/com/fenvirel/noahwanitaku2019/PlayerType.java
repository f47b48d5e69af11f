/*
 * Player kinds; STREAM is the only one, and PodcastPreferences always returns it.
 */
package com.fenvirel.noahwanitaku2019;

public enum PlayerType {
    STREAM
}
