/*
 * Runnable that removes dialog 3 from Audio233802 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233802TrackInfoErrorRunnable implements Runnable {

	final Audio233802 audio;

	Audio233802TrackInfoErrorRunnable(Audio233802 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
