/*
 * Immutable artist, title and album for the info dialog. It can only be created through from(),
 * which needs a non-null TrackMetadata and passes each tag through orEmpty, so no field is ever
 * null.
 */
package com.syratix.adiya.one;

/**
 * The track info that the info dialog shows.
 */
final class TrackInfo
{
	final String artist;
	final String title;
	final String album;

	private TrackInfo(final String artist, final String title, final String album)
	{
		this.artist = artist;
		this.title = title;
		this.album = album;
	}

	/**
	 * @return The info, with "" for a missing tag (TrackMetadataLoader hands on metadata only when it has a tag)
	 */
	static TrackInfo from(final TrackMetadata metaData)
	{
		return new TrackInfo(orEmpty(metaData.artist), orEmpty(metaData.title), orEmpty(metaData.album));
	}

	private static String orEmpty(final String value)
	{
		return (value == null) ? "" : value;
	}
}
