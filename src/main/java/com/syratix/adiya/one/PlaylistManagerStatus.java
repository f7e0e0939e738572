/*
 * Lists the playlist manager's states through loading, expanding and saving, including their error
 * outcomes and, for the first two, cancellation.
 */
package com.syratix.adiya.one;

/**
 * What the playlist manager last did, kept in its preferences under the value's name.
 */
enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	STALE,
	NOT_FOUND,
	FRESH,
	EXPANDING,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVING,
	ERROR_SAVING,
	SAVED
}
