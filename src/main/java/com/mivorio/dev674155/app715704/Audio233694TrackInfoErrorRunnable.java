/*
 * Reports a failed track info lookup on the owner by removing dialog 3 and toasting the failure.
 * Dialog 2 is never opened here.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233694TrackInfoErrorRunnable implements Runnable {
    final Audio233694 owner;

    Audio233694TrackInfoErrorRunnable(Audio233694 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
