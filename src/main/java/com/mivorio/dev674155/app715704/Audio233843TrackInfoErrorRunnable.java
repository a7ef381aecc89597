/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio233843 owner;

    TrackInfoErrorToast(Audio233843 owner) {
        this.owner = owner;
    }

}
