/*
 * Passes a fetched track result to the owner's showTrackInfo along with the item given at
 * construction.
 */
package com.mivorio.dev674155.app715704;

final class Audio233828LoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233828 owner;
    final AudioItem item;
    Audio233828LoadCallback(Audio233828 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackLoaded(TrackResult result) {
        owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 store the HTML on the owner; any other code is ignored.
        switch (errorCode){
        case -1:
        case -3:
            owner.lastBadHtml = html;
        }
    }
}
