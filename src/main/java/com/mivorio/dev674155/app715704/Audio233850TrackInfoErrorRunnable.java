/*
 * A Runnable that removes dialog 3 from the activity and then shows the unable_to_get_track_info
 * string as a long toast, with the activity as Context.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233850TrackInfoErrorRunnable implements Runnable {
    final Audio233850 activity;

    Audio233850TrackInfoErrorRunnable(Audio233850 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
