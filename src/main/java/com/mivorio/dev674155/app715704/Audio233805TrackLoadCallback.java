/*
 * A listener bound to one item. A loaded result is passed to showTrackInfo with that item, and an
 * error only stores its message on the Audio233805 instance.
 */
package com.mivorio.dev674155.app715704;

final class Audio233805TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233805 audio;
    final AudioItem item;

    Audio233805TrackLoadCallback(Audio233805 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackresult) {
        audio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the message
        switch(i) {
        case -1: 
        case -3: 
            // Overwrites any message stored earlier; errors with other codes leave the stored
            // value unchanged.
            audio.lastBadHtml = s;
            break;
        }
    }
}
