/*
 * Reports a failed track-info lookup for an Audio233787 by removing dialog 3 and showing
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233787TrackInfoErrorRunnable
    implements Runnable
{
    Audio233787TrackInfoErrorRunnable(Audio233787 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio233787 owner;
}
