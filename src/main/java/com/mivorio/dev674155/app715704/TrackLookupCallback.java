package com.mivorio.dev674155.app715704;

/** Handles result from a MetadataFetchTask returning TrackResult. */
final class TrackLookupCallback implements MetadataFetchTask.LoadListener {

    final Audio233855 audio;
    final AudioItem item;

    TrackLookupCallback(final Audio233855 audio,
                        final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /** Called when track information is available. */
    @Override
    public final void onTrackLoaded(TrackResult result) {
        // The result, or null after onError, goes to the page.
        audio.showTrackInfo(item, result);
    }

    /** Called if track information could not be loaded; keeps the response for codes -3 and -1. */
    @Override
    public final void onError(final String html, final int errorCode) {
        // Other codes are dropped and leave lastBadHtml unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
