package com.syratix.adiya.one;

final class Audio271761$17 implements TrackInfoCallback
{
	final Audio271761 audio;
	final AudioItem item;

	Audio271761$17(final Audio271761 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		Audio271761.access$5300(this.audio);
		this.audio.itemId = this.item.id;

		// A null result clears artist, title and album to empty strings, so values from the
		// previous item never carry over.
		if (trackInfo != null)
		{
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackTitle = trackInfo.title;
			this.audio.trackAlbum = trackInfo.album;
		}
		else
		{
			this.audio.trackArtist = "";
			this.audio.trackTitle = "";
			this.audio.trackAlbum = "";
		}

		this.audio.trackExtra = "";
		this.audio.itemDescription = this.item.description;
		Audio271761.access$5100(this.audio);

		// infoReady is set only after every track field has been assigned, and dialog 3 is removed
		// before dialog 2 is shown.
		this.audio.infoReady = true;
		Audio271761.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
