package com.mivorio.dev674155.app715704;

import android.widget.Toast;

/** Runnable that reports that track information could not be retrieved. */
final class Audio233855TrackInfoFailedRunnable implements Runnable {

    final Audio233855 audio;

    Audio233855TrackInfoFailedRunnable(final Audio233855 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed. The failure is reported only through the toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
