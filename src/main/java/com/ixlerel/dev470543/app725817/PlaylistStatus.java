package com.ixlerel.dev470543.app725817;

/**
 * Status of the playlist managers' last action. The names are stored in shared preferences and
 * sent as a broadcast extra, and read back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    /**
     * Stored and sent by name, so new or reordered constants are fine; renamed ones are not.
     */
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
