package com.mivorio.dev674155.app715704;

/**
 * Runnable that shows the track info dialog with only the
 * track's own title and description.
 *
 */
final class Audio233842ShowTrackInfoRunnable implements Runnable {
    final Audio233842 owner;
    final AudioItem track;

    Audio233842ShowTrackInfoRunnable (Audio233842 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. Here the lookup is ended before the
        // fields are set.
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = track.title;
        // Blanked because only the track's own title and description are available.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
