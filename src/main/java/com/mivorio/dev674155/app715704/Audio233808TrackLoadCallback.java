/*
 * Forwards a loaded track, together with its item, to the activity's showTrackInfo, and on error
 * records the failing url in lastBadHtml.
 */
package com.mivorio.dev674155.app715704;

final class Audio233808TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233808 activity;
    final AudioItem item;

    Audio233808TrackLoadCallback(Audio233808 audio, AudioItem audioItem) {
        super();
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult track) {
        this.activity.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String url, int error) {
        // only codes -3 and -1 store the url; any other code is ignored and lastBadHtml keeps its
        // previous value.
        switch (error) {
            case -3: {
                this.activity.lastBadHtml = url;
                return;
            }
            case -1: {
                this.activity.lastBadHtml = url;
                return;
            }
            default: {
                return;
            }
        }
    }
}
