/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233773TrackInfoErrorRunnable implements Runnable {
	final Audio233773 audio;

	Audio233773TrackInfoErrorRunnable(Audio233773 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
