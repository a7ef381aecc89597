/*
 * Runnable that removes dialog 3 from its owner activity and then shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233818TrackInfoFailureRunnable implements Runnable {

	final Audio233818 owner;

    Audio233818TrackInfoFailureRunnable(Audio233818 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
