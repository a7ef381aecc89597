/*
 * Ends a failed track info lookup on the owner activity by removing progress dialog 3 and showing
 * a long failure toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233791TrackInfoErrorRunnable
    implements Runnable
{

    final Audio233791 owner;

    @Override
    public final void run()
    {
        // The track fields and dialog 2 are left untouched.
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, com.mivorio.dev674155.app715704.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio233791TrackInfoErrorRunnable(Audio233791 owner) {
        super();
        this.owner = owner;
    }
}
