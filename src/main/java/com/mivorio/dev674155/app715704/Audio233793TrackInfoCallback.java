/*
 * Copies a loaded TrackInfo into the owner's track-info fields, using empty artist, album and year
 * when the result is null, then clears the pending state and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

/**
 * Track info listener to pass info to dialog UI.
 */
final class Audio233793TrackInfoCallback implements TrackInfoListener {
    final Audio233793 owner;
    final AudioItem item;

    Audio233793TrackInfoCallback(Audio233793 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Always remove any progress dialog.
        this.owner.removeDialog(3);

        this.owner.pendingTask = null;

        this.owner.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This callback never fills the shoutcast text, so it is always cleared.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
