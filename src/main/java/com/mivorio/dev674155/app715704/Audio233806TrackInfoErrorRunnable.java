/*
 * Removes dialog 3 from the owning activity, then shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233806TrackInfoErrorRunnable implements Runnable {

	final Audio233806 owner;
	
	Audio233806TrackInfoErrorRunnable(Audio233806 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
