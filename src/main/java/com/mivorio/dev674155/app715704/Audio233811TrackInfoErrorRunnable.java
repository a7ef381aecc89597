/*
 * Removes dialog 3 from the owning activity, then reports the failure with the
 * unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233811TrackInfoErrorRunnable implements Runnable
{private final Audio233811 eng;
Audio233811TrackInfoErrorRunnable(Audio233811 activity)
{
	eng = activity;
}

@Override
public final void run()
{
	eng.removeDialog( 3 );
	Toast.makeText( eng, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
}

}
