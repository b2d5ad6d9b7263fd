/*
 * Loading and expanding each have running, done, error and cancelled values; saving has no
 * cancelled value.
 */
package com.dev.app.hani.chakir;

/**
 * Status of a playlist manager, stored by name under the "STATUS" preference.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
