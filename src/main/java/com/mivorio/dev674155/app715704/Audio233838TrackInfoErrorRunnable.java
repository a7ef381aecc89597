/*
 * Runnable for a failed track info lookup: it closes the owner's dialog 3 and shows a toast with
 * the unable_to_get_track_info message.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233838TrackInfoErrorRunnable
    implements Runnable
{
    final Audio233838 owner;

    Audio233838TrackInfoErrorRunnable(Audio233838 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
