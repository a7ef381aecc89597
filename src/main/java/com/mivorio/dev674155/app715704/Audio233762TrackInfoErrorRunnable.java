package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233762TrackInfoErrorRunnable implements Runnable {

	final Audio233762 this$0;

	Audio233762TrackInfoErrorRunnable(Audio233762 audio233762) {
		this$0 = audio233762;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
