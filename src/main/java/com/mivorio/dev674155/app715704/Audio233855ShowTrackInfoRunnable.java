package com.mivorio.dev674155.app715704;

/** Runnable that shows the track info dialog with only the item's title and description. */
final class Audio233855ShowTrackInfoRunnable implements Runnable {

    final Audio233855 audio;
    final AudioItem item;

    Audio233855ShowTrackInfoRunnable(final Audio233855 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as Audio233855TrackInfoCallback with a null info.
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // Cleared explicitly so nothing from a previously shown track remains in the view.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
