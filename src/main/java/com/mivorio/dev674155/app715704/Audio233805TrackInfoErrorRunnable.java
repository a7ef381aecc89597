/*
 * Closes dialog 3 when track info cannot be fetched, then tells the user with a long toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233805TrackInfoErrorRunnable implements Runnable {
    final Audio233805 audio;

    Audio233805TrackInfoErrorRunnable(Audio233805 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
