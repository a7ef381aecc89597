/*
 * Passes a fetched result on to the owner's showTrackInfo and, on error, keeps the item HTML on
 * the owner for two specific codes.
 */
package com.mivorio.dev674155.app715704;

/**
 * Receives the result of loading the track info of an item.
 */
final class Audio233793TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233793 owner;
    final AudioItem item;

    Audio233793TrackLoadCallback(Audio233793 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String itemHtml, int errorCode) {
        // Only codes -3 and -1 store itemHtml in lastBadHtml; any other code is ignored and the
        // previous value stays.
        switch(errorCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = itemHtml;
                break;
            default:
                break;
        }
    }
}
