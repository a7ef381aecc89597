/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained,
 * with audio as the toast's Context.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233846TrackInfoErrorRunnable implements Runnable {
	final Audio233846 audio;
	
	Audio233846TrackInfoErrorRunnable(Audio233846 audio) {
    	this.audio = audio;
    }
	
	@Override
	public final void run() {
        audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
