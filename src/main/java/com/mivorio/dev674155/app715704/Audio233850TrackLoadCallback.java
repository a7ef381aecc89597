/*
 * A load listener bound to one activity and item that passes a loaded result, with the item, to
 * the activity's showTrackInfo. Errors can change only lastHtml.
 */
package com.mivorio.dev674155.app715704;

final class Audio233850TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233850 activity;
    final AudioItem item;

    Audio233850TrackLoadCallback(Audio233850 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message text. All other codes are ignored.
        switch (i) {
            case -3: 
            case -1: 
                // Each matching error overwrites the previously stored text.
                activity.lastHtml = s;
                break;
        }
        return;
    }
}
