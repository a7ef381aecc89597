/*
 * When run, this removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233841TrackInfoErrorRunnable implements Runnable {
	final Audio233841 owner;

	Audio233841TrackInfoErrorRunnable(Audio233841 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
