/*
 * Lists the states a playlist manager passes through while loading, expanding and saving a
 * playlist, with the cancel and error outcome of each stage.
 */
package com.lantavel.postmalonebestsong;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf.
 */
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
