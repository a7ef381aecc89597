package com.mivorio.dev674155.app715704;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Audio233826TrackInfoErrorRunnable implements Runnable {
	final Audio233826 owner;

	Audio233826TrackInfoErrorRunnable(Audio233826 aOwner) {
		owner = aOwner;
	}

	@Override
	public final void run() {
    	// Dialog 3 is removed first so it does not stay open behind the toast.
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
