/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233775TrackInfoErrorRunnable
		implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio233775TrackInfoErrorRunnable(Audio233775 audio)
	{
		this.audio = audio;
	}

	final Audio233775 audio;
}
