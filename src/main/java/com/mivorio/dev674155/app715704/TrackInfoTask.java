package com.mivorio.dev674155.app715704;

/**
 * A running track-info fetch, as the pages hold it to cancel it (AsyncTask.cancel implements it).
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);

    /** Receives the fetched info, or null when the fetch failed. */
    interface Listener {
        void onTrackInfo(TrackResult info);
    }

    interface MetadataListener {
        void onMetadata(String title, String artist, String album, String year);
    }
}
