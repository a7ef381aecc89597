package com.mivorio.dev674155.app715704;

    /**
     * Passes track lookup results and errors back to the Audio233785 instance it was created for.
     */
    final class TrackInfoReceiver implements TrackLoader.Callback {
        final Audio233785 audio;

        final AudioItem item;

        TrackInfoReceiver(Audio233785 audio233785, AudioItem audioitem) {
            audio = audio233785;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackResult trackresult) {
            Audio233785.showTrackInfo(audio, item, trackresult);
        }

        @Override
        public final void onTrackInfoError(String s, int i) {
            // Only codes -3 and -1 keep the message text in lastBad7Html; all other codes are
            // ignored.
            switch (i) {
                case -3:
                case -1:
                    audio.lastBad7Html = s;
                break;
            }
        }
    }
