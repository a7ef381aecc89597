/*
 * Bound to one Audio233784, which is used both to remove the dialog and as the toast's Context
 * when the failure is reported.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233784TrackInfoErrorRunnable implements java.lang.Runnable {
	final Audio233784 owner;

	Audio233784TrackInfoErrorRunnable(Audio233784 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long error toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
