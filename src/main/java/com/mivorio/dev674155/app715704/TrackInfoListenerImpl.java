package com.mivorio.dev674155.app715704;

/**
 * Listener that is called with information about a track and
 * shows it in the track info dialog.
 *
 */
final class TrackInfoListenerImpl implements TrackInfoListener {
    final Audio233842 owner;
    final AudioItem track;

    TrackInfoListenerImpl (Audio233842 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio233842.resetTrackViews(owner);
        owner.infoTitle = track.title;
        // A null info blanks artist, album and year, so values from an earlier track don't remain.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // Always cleared, because this listener has no value for it.
        owner.infoShoutcast = "";
        owner.infoDescription = track.description;
        Audio233842.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        Audio233842.refreshTrackInfoLayout(owner);
        owner.showDialog(2);
    }
}
