/*
 * Handles a failed track info lookup on the given activity: dialog 3 is removed first, then a
 * toast reports the failure, and no result dialog opens.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233766TrackInfoErrorRunnable implements Runnable {
	final Audio233766 audio;

	Audio233766TrackInfoErrorRunnable(Audio233766 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// A duration of 1 is Toast's long display time.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
