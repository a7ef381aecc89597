/*
 * A Runnable that resets the owner's track info for one item, keeping only the item's title and
 * description, then marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233849ShowTrackInfoRunnable implements Runnable {
    final Audio233849 owner;
    final AudioItem item;

    Audio233849ShowTrackInfoRunnable(Audio233849 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's title and description with all lookup fields left blank.
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLookup();
        this.owner.infoTrackTitle = this.item.title;
        // Empty strings rather than null, so the four lookup fields hold no stale or null values
        // after this runs.
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        // Set before showDialog(2), once every field above is written.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
