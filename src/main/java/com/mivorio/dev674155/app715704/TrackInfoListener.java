package com.mivorio.dev674155.app715704;

/**
 * Receives the tags MetadataTask read from a bundled track.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
