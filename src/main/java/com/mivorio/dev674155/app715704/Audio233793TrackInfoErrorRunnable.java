/*
 * Removes dialog 3 and shows a long toast, leaving the owner's pending task and item fields as
 * they are, unlike the other track-info paths.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233793TrackInfoErrorRunnable implements Runnable {
    final Audio233793 owner;

    Audio233793TrackInfoErrorRunnable(Audio233793 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
