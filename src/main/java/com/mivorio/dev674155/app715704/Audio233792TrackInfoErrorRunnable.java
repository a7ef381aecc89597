/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233792TrackInfoErrorRunnable implements Runnable {

	private final Audio233792 owner;
	
	Audio233792TrackInfoErrorRunnable(Audio233792 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
