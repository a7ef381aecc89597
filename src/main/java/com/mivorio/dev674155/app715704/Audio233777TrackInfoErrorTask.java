/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233777TrackInfoErrorTask implements Runnable {

    final Audio233777 owner;

    Audio233777TrackInfoErrorTask(final Audio233777 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
    	// Remove the getting track info dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
