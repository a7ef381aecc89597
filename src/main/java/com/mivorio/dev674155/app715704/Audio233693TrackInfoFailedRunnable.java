/*
 * Removes dialog 3 from the parent activity and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233693TrackInfoFailedRunnable implements Runnable {
	final Audio233693 parent;
	Audio233693TrackInfoFailedRunnable(Audio233693 a) {
		this.parent = a;
	}
	
	@Override
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
