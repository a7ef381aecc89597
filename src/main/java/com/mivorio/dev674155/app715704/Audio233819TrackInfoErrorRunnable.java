/*
 * Runnable for a failed track-info lookup. It keeps only its owner activity and, when run, reports
 * the failure with the unable_to_get_track_info string.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233819TrackInfoErrorRunnable implements Runnable {
    final Audio233819 owner;

    Audio233819TrackInfoErrorRunnable(Audio233819 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Removes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
