package com.mivorio.dev614087.app1011267;

/**
 * State of a playlist manager's last request, stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant leaves earlier stored values unreadable as this enum.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
