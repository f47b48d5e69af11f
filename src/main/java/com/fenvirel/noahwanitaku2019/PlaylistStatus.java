/*
 * States of loading, expanding and saving a playlist, each stage with its own error outcome and
 * most with a cancelled one.
 */
package com.fenvirel.noahwanitaku2019;

/** Where Audio568068_PlaylistManager stands with the playlist; stored by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
