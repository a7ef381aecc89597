/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; no dialog
 * follows.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233845TrackInfoErrorRunnable implements Runnable {
	final Audio233845 owner;

	Audio233845TrackInfoErrorRunnable(Audio233845 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
