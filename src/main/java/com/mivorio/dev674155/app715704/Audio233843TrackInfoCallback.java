/*
 * Fills the owner's track-info fields when info arrives. It removes dialog 3 and stops the lookup,
 * then takes the title and description from the item and the artist, album and year from the info.
 * Finally it resets scrolling and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233843TrackInfoReadyListener implements TrackInfoListener {

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {

        owner.removeDialog(3);

        owner.stopTrackInfoLookup();

        owner.trackInfoTitle = item.title;

        // Null info leaves these fields as empty strings rather than nulls.
        if (info != null) {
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

        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;

        owner.showDialog(2);

    }

    final Audio233843 owner;
    final AudioItem item;

    Audio233843TrackInfoReadyListener(Audio233843 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;

    }
     

}
