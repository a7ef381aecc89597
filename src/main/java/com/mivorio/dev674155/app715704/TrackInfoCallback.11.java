package com.mivorio.dev674155.app715704;

/** Handles result from a TrackLoader returning TrackInfo. */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio233855 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio233855 audio,
                      final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /** Called when track information is available. */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Fields are reset first, then filled before updateTrackInfoView.
        audio.initTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoView();
        // Set before showDialog so code reacting to the dialog sees it as showing.
        audio.showingTrackInfo = true;
        audio.setupHandlersAndTimers();
        audio.showDialog(2);
    }
}
