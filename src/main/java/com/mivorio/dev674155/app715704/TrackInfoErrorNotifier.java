/*
 * A Runnable that closes dialog 3 on the activity and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audio233844 activity;

	TrackInfoErrorNotifier(final Audio233844 owner) {
		activity = owner;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
