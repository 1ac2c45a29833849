package com.Meldetra.djlealealemilo.viral;

/**
 * Status of a playlist manager. The names are stored in preferences, so renaming one breaks
 * status values already saved.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
