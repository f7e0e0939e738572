/*
 * An immutable track: its id, file, title, description and track type, which Playlist.Serializer
 * writes and reads in that order.
 */
package com.syratix.adiya.one;

/**
 * One track of a playlist.
 */
final class AudioItem
{
	final String id;
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(final String id, final String file, final String title, final String description, final String trackType)
	{
		this.id = id;
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
