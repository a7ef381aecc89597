package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233827TrackInfoErrorRunnable
	implements Runnable
{

	final Audio233827 this$0;

	Audio233827TrackInfoErrorRunnable(Audio233827 audio)
	{
		this$0 = audio;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
