/*
 * Handles the result of a track info lookup for one AudioItem on an Audio233694. It closes dialog
 * 3 and stops the lookup. It then fills the owner's track info fields from the item's title and
 * description and from the info's artist, album and year, leaving these blank when the info is
 * null. Finally it resets the scroll and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233694TrackInfoCallback implements TrackInfoListener {
    final Audio233694 owner;
    final AudioItem item;

    Audio233694TrackInfoCallback(Audio233694 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLookup();
        this.owner.trackInfoTitle = item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.resetTrackInfoScroll();
        // showingTrackInfo is set before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
