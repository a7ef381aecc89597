/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233827TrackInfoErrorRunnable
	implements Runnable
{

	final Audio233827 owner;

	Audio233827TrackInfoErrorRunnable(Audio233827 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
