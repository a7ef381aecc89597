/*
 * Copies track details into the owner's trackInfo fields, then shows dialog 2. Dialog 3 is removed
 * and the lookup is stopped first; a null info blanks the artist, album and year, while the title
 * and description always come from the track.
 */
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
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = track.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked here, so a value from an earlier lookup is not
        // shown.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
