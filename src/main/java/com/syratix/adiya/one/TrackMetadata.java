/*
 * Built by TrackMetadataLoader and read by TrackInfo.from. Its three fields are final and set once
 * by the constructor.
 */
package com.syratix.adiya.one;

/**
 * The tags read from a track's source; a tag that it lacks is null.
 */
final class TrackMetadata
{
	final String artist;
	final String title;
	final String album;

	TrackMetadata(final String artist, final String title, final String album)
	{
		this.artist = artist;
		this.title = title;
		this.album = album;
	}
}
