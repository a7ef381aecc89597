package com.mivorio.dev674155.app715704;

/**
 * Shows the track info dialog without fetched metadata.
 */
final class TrackInfoFallbackTask implements Runnable {

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.stopTrackInfoLookup();

        // Fall back to the item's own title and description
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;

        owner.showDialog(2);

    }

    final Audio233843 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio233843 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;

    }

}
