/*
 * Passes a loaded track result, with its item, to audio.showTrackInfo, and on some errors stores
 * the message in lastBad7Html.
 */
package com.mivorio.dev674155.app715704;

    final class Audio233785TrackInfoReceiver implements MetadataFetchTask.LoadListener {
        final Audio233785 audio;

        final AudioItem item;

        Audio233785TrackInfoReceiver(Audio233785 audio, AudioItem audioitem) {
            this.audio = audio;
            item = audioitem;
        }

        @Override
        public final void onTrackLoaded(TrackResult trackresult) {
            audio.showTrackInfo(item, trackresult);
        }

        @Override
        public final void onError(String s, int i) {
            // Only codes -3 and -1 store the message; any other code is ignored.
            switch (i) {
                case -3:
                case -1:
                    audio.lastBad7Html = s;
                break;
            }
        }
    }
