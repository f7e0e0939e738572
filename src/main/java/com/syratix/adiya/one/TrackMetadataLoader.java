/*
 * Reads artist, title and album for one source per execute call, on AsyncTask's background thread.
 * A failure goes through fail(), which stores a message and a negative code and returns null.
 * onPostExecute runs afterwards on the main thread, reports any stored error first, and always
 * ends with onTrackLoaded.
 */
package com.syratix.adiya.one;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a track's tags off the main thread and reports on it. Every load ends with
 * onTrackLoaded, given null when nothing could be read, after an onTrackError on a failure.
 */
final class TrackMetadataLoader extends AsyncTask<String, Void, TrackMetadata>
{
	/** The source could not be opened. */
	static final int ERROR_UNREADABLE_SOURCE = -1;
	/** There was no source to read. */
	static final int ERROR_NO_SOURCE = -2;
	/** The source was opened, but its tags could not be read. */
	static final int ERROR_READING_TAGS = -3;

	interface ResultCallback
	{
		void onTrackLoaded(TrackMetadata metaData);

		void onTrackError(String message, int code);
	}

	private final ResultCallback callback;
	private String errorMessage;
	private int errorCode;

	TrackMetadataLoader(final ResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(final String... sources)
	{
		// Only the first argument is read, so execute needs at least one source.
		final String source = sources[0];

		if ((source == null) || (source.length() == 0))
			return this.fail("No source", ERROR_NO_SOURCE);

		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The inner try separates a source that cannot be opened (-1) from a later tag-read
			// failure (-3); the finally releases the retriever either way.
			try
			{
				retriever.setDataSource(source, new HashMap<String, String>());
			}
			catch (final RuntimeException exception)
			{
				// String.valueOf passes a null exception message on as the text null.
				return this.fail(String.valueOf(exception.getMessage()), ERROR_UNREADABLE_SOURCE);
			}

			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

			// Having no tags is not a failure: errorCode stays 0, so only onTrackLoaded(null)
			// follows.
			if ((artist == null) && (title == null) && (album == null))
				return null;

			return new TrackMetadata(artist, title, album);
		}
		catch (final RuntimeException exception)
		{
			return this.fail(String.valueOf(exception.getMessage()), ERROR_READING_TAGS);
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (final Exception ignored)
			{
				// Nothing is left to release.
			}
		}
	}

	private TrackMetadata fail(final String message, final int code)
	{
		this.errorMessage = message;
		this.errorCode = code;

		return null;
	}

	@Override
	protected void onPostExecute(final TrackMetadata metaData)
	{
		// All codes are negative, so 0 means success. Example: an empty source stores -2, giving
		// onTrackError("No source", -2) and then onTrackLoaded(null).
		if (this.errorCode != 0)
			this.callback.onTrackError(this.errorMessage, this.errorCode);

		this.callback.onTrackLoaded(metaData);
	}
}
