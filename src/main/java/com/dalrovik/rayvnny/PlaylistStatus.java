package com.dalrovik.rayvnny;

/** The last step of the playlist manager: what it is doing, or how its last job ended. */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Grouped by job: loading, expanding and saving, each listing its running step first.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
