package com.mivorio.dev674155.app715704;

/** Handles result from a MetadataTask returning TrackInfo. */
final class Audio233855TrackInfoCallback implements TrackInfoListener {

    final Audio233855 audio;
    final AudioItem item;

    Audio233855TrackInfoCallback(final Audio233855 audio,
                      final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /** Called when track information is available. */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // The lookup is ended first, then the fields are filled before the scroll reset.
        audio.stopTrackInfoLookup();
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
        audio.resetTrackInfoScroll();
        // Set before showDialog so code reacting to the dialog sees it as showing.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
