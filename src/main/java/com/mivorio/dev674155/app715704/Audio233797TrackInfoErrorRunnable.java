/*
 * Runnable used when a track info lookup fails. It removes dialog 3 from the owner activity and
 * reports the failure in a long toast instead of showing track info.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233797TrackInfoErrorRunnable implements Runnable {
	final Audio233797 owner;

	Audio233797TrackInfoErrorRunnable(final Audio233797 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
