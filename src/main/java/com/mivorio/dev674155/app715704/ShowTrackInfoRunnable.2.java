package com.mivorio.dev674155.app715704;

/**
 * Runnable that shows the track info dialog with only the
 * track's own title and description.
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio233842 owner;
    final AudioItem track;

    ShowTrackInfoRunnable (Audio233842 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. Here the layout is refreshed before the
        // fields are set.
        owner.removeDialog(3);
        Audio233842.resetTrackViews(owner);
        Audio233842.refreshTrackInfoLayout(owner);
        owner.infoTitle = track.title;
        // Blanked because only the track's own title and description are available.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = track.description;
        Audio233842.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
