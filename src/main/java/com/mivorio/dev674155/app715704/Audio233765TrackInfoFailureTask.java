/*
 * Posted work for a failed track info lookup: it removes dialog 3 and shows the
 * unable_to_get_track_info message as a toast on the activity.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233765TrackInfoFailureTask implements Runnable
{
    final Audio233765 activity;

    Audio233765TrackInfoFailureTask(Audio233765 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 2 is not shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
