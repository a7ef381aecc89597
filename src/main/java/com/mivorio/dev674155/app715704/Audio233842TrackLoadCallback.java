/*
 * Passes a loaded track result to the owner's showTrackInfo for the track given at construction;
 * on error, codes -1 and -3 store the message in the owner's lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev674155.app715704;

/**
 * Callback that shows information about a track once it is loaded.
 *
 */
final class Audio233842TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233842 owner;
    final AudioItem track;

    Audio233842TrackLoadCallback(Audio233842 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        owner.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:{
                owner.lastBadHtml = message;
                break;
            }
        }
    }
}
