/*
 * A Runnable that removes dialog 3 and then shows the unable_to_get_track_info string as a long
 * toast, with the owner as Context.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233849TrackInfoErrorRunnable implements Runnable {
    final Audio233849 owner;

    Audio233849TrackInfoErrorRunnable(Audio233849 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
