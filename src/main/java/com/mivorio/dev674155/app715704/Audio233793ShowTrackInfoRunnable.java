/*
 * Fills the owner's track-info fields from the item's title and description only, blanks artist,
 * album, year and shoutcast, and clears the pending task and item before showing dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233793ShowTrackInfoRunnable implements Runnable {
    final Audio233793 owner;
    final AudioItem item;

    Audio233793ShowTrackInfoRunnable(Audio233793 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;

        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position starts at zero for each newly shown item.
        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
