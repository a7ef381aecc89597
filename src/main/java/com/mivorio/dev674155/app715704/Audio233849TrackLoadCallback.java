/*
 * A load listener for one owner and item that hands a loaded result, with the item, to the owner's
 * showTrackInfo. Errors touch only the owner's lastStatusHtml field.
 */
package com.mivorio.dev674155.app715704;

final class Audio233849TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233849 owner;
    final AudioItem item;

    Audio233849TrackLoadCallback(Audio233849 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message. All other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                // Each matching error replaces whatever message was stored before.
                this.owner.lastStatusHtml = message;
                return;
            default:
                return;
        }
    }
}
