/*
 * Receives the results of a metadata fetch for one item. A loaded track goes to the activity's
 * showTrackInfo, and some errors store their message on the activity.
 */
package com.mivorio.dev674155.app715704;

final class Audio233772TrackLoadCallback implements MetadataFetchTask.LoadListener {

    final Audio233772 activity;
    final AudioItem item;

    Audio233772TrackLoadCallback(Audio233772 activity_, AudioItem audioitem) {
        activity = activity_;
        item = audioitem;
    }

    @Override
    public void onError(String error, int code) {
        // Only codes -1 and -3 record the message in trackInfoError; any other code is ignored
        // here.
        switch (code) {
            case -1:
            case -3:
                activity.trackInfoError = error;
                break;
            default:
                break;
        }
    }

    @Override
    public void onTrackLoaded(TrackResult trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }
}
