package com.mivorio.dev674155.app715704;

import android.widget.Toast;

/**
 * Runnable that shows an error message if there was a problem
 * fetching track information.
 *
 */
final class Audio233842TrackInfoFailedRunnable implements Runnable {
    final Audio233842 owner;

    Audio233842TrackInfoFailedRunnable(Audio233842 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        // owner serves as the Context for the toast. No dialog is shown after dialog 3 is removed.
        android.widget.Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
