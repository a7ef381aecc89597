/*
 * Load listener tied to one audio item. A successful load hands the item and its result to the
 * owner's showTrackInfo. An error may store the returned HTML on the owner as lastErrorHtml,
 * depending on the status code.
 */
package com.mivorio.dev674155.app715704;

final class Audio233819TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233819 owner;
    final AudioItem item;

    Audio233819TrackLoadCallback(Audio233819 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String errorHtml, int onlineStatus) {
        // Only statuses -3 and -1 record the error HTML. Any other value leaves lastErrorHtml
        // unchanged.
        switch (onlineStatus) {
            case -3: 
            case -1: 
                owner.lastErrorHtml = errorHtml;
                break;
        }
    }
}
