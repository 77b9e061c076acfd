/*
 * Steps a playlist manager passes through while loading, expanding and saving a playlist, kept by
 * name.
 */
package com.lantevel.sholawatsedih;

/** A playlist manager's progress, stored by name in its preferences (STATUS). */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
