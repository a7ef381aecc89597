/*
 * Removes dialog 3 from the owning activity and shows the unable_to_get_track_info string in a
 * long toast, leaving the track info fields untouched.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233812TrackInfoErrorRunnable
implements Runnable
{
    final Audio233812 activity;

    Audio233812TrackInfoErrorRunnable(Audio233812 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
