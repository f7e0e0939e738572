package com.syratix.adiya.one;

final class Audio271761$16 implements TrackMetadataLoader.ResultCallback
{
	final Audio271761 audio;
	final AudioItem item;

	Audio271761$16(final Audio271761 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackMetadata metaData)
	{
		Audio271761.access$3300(this.audio, this.item, metaData);
	}

	@Override
	public final void onTrackError(final String message, final int code)
	{
		switch (code)
		{
			// Only codes -3 and -1 store the message in errorMessage. Every other code is dropped.
			case -3:
			case -1:
				this.audio.errorMessage = message;
				break;
		}
	}
}
