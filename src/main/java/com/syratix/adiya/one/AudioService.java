/*
 * Keeps whichever playlist the manager reported last in one volatile field, so a read on any
 * thread sees the newest. Loaded and expanded playlists are stored the same way.
 */
package com.syratix.adiya.one;

/**
 * The app's playback service is not in this code; these are the two hooks that the playlist
 * manager calls, each making the playlist it is handed the one playback works from.
 */
final class AudioService
{
	static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(final Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(final Playlist playlist)
	{
		AudioService.playlist = playlist;
	}
}
