package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233845TrackInfoErrorRunnable implements Runnable {
	final Audio233845 this$0;

	Audio233845TrackInfoErrorRunnable(Audio233845 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
