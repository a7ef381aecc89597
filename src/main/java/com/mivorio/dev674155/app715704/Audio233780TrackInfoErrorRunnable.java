/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233780TrackInfoErrorRunnable implements Runnable {

	final Audio233780 owner;

	Audio233780TrackInfoErrorRunnable(Audio233780 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// 3: loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
