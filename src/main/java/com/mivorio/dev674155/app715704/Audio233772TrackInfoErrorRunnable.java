/*
 * Ends a failed track info lookup by removing progress dialog 3, then showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233772TrackInfoErrorRunnable implements Runnable {

    final Audio233772 activity;

    Audio233772TrackInfoErrorRunnable(Audio233772 activity_) {
        activity = activity_;
    }

    @Override
    public void run() {
        // 3: loading dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
