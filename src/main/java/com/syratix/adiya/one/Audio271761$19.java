package com.syratix.adiya.one;

import android.widget.Toast;

final class Audio271761$19 implements Runnable
{
	final Audio271761 audio;

	Audio271761$19(final Audio271761 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast appears, so it is not left open over the failure
		// message.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
