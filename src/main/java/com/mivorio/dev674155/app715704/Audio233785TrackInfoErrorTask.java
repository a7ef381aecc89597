/*
 * Reports a failed track-info lookup for an Audio233785. When run, it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast, with the Audio233785 as the toast's Context.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

    final class Audio233785TrackInfoErrorTask
        implements Runnable
    {
        final Audio233785 audio;
        
        Audio233785TrackInfoErrorTask(Audio233785 audio)
        {
            super();
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, whatever the cause.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
