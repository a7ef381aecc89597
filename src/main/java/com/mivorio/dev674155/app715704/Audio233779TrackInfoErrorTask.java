/*
 * Reports a failed track-info lookup: dialog 3 is removed, so the next showDialog builds it anew,
 * and then a long error toast is shown.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233779TrackInfoErrorTask
	implements Runnable
{
	final Audio233779 activity;

	Audio233779TrackInfoErrorTask(Audio233779 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
