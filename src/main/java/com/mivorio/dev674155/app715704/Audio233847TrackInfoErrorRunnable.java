/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233847TrackInfoErrorRunnable implements Runnable
{

	final Audio233847 activity;

	Audio233847TrackInfoErrorRunnable(Audio233847 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
