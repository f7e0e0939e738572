package com.syratix.adiya.one;

final class Audio271761$18 implements Runnable
{
	final Audio271761 audio;
	final AudioItem item;

	Audio271761$18(final Audio271761 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// These are the same steps as a null track info.
		this.audio.removeDialog(3);
		Audio271761.access$5300(this.audio);
		this.audio.itemId = this.item.id;
		this.audio.trackArtist = "";
		this.audio.trackTitle = "";
		this.audio.trackAlbum = "";
		this.audio.trackExtra = "";
		this.audio.itemDescription = this.item.description;
		Audio271761.access$5100(this.audio);
		this.audio.infoReady = true;
		Audio271761.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
