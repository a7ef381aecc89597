/*
 * Handles a failed track-info lookup: it closes the activity's dialog 3 and shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233795TrackInfoErrorRunnable implements Runnable {
    final Audio233795 activity;

    Audio233795TrackInfoErrorRunnable(Audio233795 activity) {
    	this.activity = activity;
    }
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
