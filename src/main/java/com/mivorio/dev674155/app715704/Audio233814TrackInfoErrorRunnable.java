/*
 * Dismisses dialog 3 on the Audio233814 activity and shows a long toast saying track info could
 * not be fetched; it touches UI, so it must run on the main thread.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233814TrackInfoErrorRunnable implements Runnable {
	final Audio233814 outer;
	
	Audio233814TrackInfoErrorRunnable(Audio233814 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); // progress dialog
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
