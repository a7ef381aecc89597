/*
 * Ends a failed track info lookup on the owner by removing dialog 3 and toasting the failure,
 * without opening dialog 2.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233762TrackInfoErrorRunnable implements Runnable {

	final Audio233762 owner;

	Audio233762TrackInfoErrorRunnable(Audio233762 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
