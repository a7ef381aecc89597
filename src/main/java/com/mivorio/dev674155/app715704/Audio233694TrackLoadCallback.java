/*
 * Passes a metadata fetch result for one AudioItem to its Audio233694. A success goes to
 * showTrackInfo. An error keeps the returned HTML in lastBadHtml only for status -3 or -1 and
 * ignores every other status.
 */
package com.mivorio.dev674155.app715704;

final class Audio233694TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233694 owner;
    final AudioItem item;

    Audio233694TrackLoadCallback(Audio233694 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
    }
}
