/*
 * Handles loaded track info by dismissing dialog 3, filling the owner's track-info fields from the
 * item and the info, and showing dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233828TrackInfoListener implements TrackInfoListener {
    final Audio233828 owner;
    final AudioItem item;
    Audio233828TrackInfoListener(Audio233828 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings instead of reading them from
        // info.
        if (info!=null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before dialog 2 is
        // shown.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
