/*
 * Passes a loaded track result, together with its track, to the owner's onTrackInfoLoaded.
 */
package com.mivorio.dev674155.app715704;

final class Audio233777TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233777 owner;
    final AudioItem track;

    Audio233777TrackLoadCallback(final Audio233777 _owner,
    				  final AudioItem _track) {
        owner = _owner;
        track = _track;
    }

    @Override
    public final void onTrackLoaded(final TrackResult result) {
        owner.onTrackInfoLoaded(track,
        	    result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // The message is kept in trackInfoError only for error codes -3 and -1; any other code is
        // ignored and leaves trackInfoError unchanged.
        switch (errorCode) {
        case -3:
        case -1:
            owner.trackInfoError = message;
            break;
        default:
            break;
        }
    }

}
