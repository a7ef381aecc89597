/*
 * Runnable for a failed track info lookup. It closes dialog 3 and shows a long toast instead of
 * opening dialog 2.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233796TrackInfoErrorTask implements Runnable {
	final Audio233796 activity;

	Audio233796TrackInfoErrorTask(Audio233796 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
