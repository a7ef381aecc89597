/*
 * Receives the result of a track-info lookup for one audio item, fills the owner's info fields
 * from the item and the result, and swaps one owner dialog for another.
 */
package com.mivorio.dev674155.app715704;

final class Audio233849TrackInfoCallback implements TrackInfoListener {
    final Audio233849 owner;
    final AudioItem item;

    Audio233849TrackInfoCallback(Audio233849 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLookup();
        this.owner.infoTrackTitle = this.item.title;
        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
