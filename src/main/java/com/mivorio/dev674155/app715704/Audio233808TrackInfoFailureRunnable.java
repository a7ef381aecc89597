/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233808TrackInfoFailureRunnable implements Runnable {
    final Audio233808 activity;

    Audio233808TrackInfoFailureRunnable(Audio233808 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
