/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * with the owner as Context.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233851TrackInfoErrorRunnable implements Runnable {
	final Audio233851			owner;

	Audio233851TrackInfoErrorRunnable(Audio233851 owner) {
		this.owner   = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
