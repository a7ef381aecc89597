/*
 * Opens track info dialog 2 for the captured item without any lookup result. Dialog 3 is removed
 * and the lookup marked ended, then only the title and description are taken from the item and
 * every other field is blanked.
 */
package com.mivorio.dev674155.app715704;

final class Audio233694ShowTrackInfoRunnable implements Runnable {
    final Audio233694 owner;
    final AudioItem item;

    Audio233694ShowTrackInfoRunnable(Audio233694 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLookup();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
