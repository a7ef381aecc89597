/*
 * Forwards a load result for the bound item to the owner's handleTrackResult. On error it may keep
 * the message in the owner's lastBadHtml.
 */
package com.mivorio.dev674155.app715704;

final class Audio233791TrackLoadCallback implements MetadataFetchTask.LoadListener {

    final Audio233791 owner;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(TrackResult result) {
        owner.handleTrackResult(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only error types -3 and -1 store the message; every other type is ignored.
        switch (errorType) {
            case -3:
            case -1:
                owner.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }

    Audio233791TrackLoadCallback(Audio233791 owner, AudioItem audioitem) {
        super();
        this.owner = owner;
        item = audioitem;
    }
}
