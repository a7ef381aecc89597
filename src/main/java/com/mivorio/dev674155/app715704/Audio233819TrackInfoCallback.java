/*
 * Receives loaded track info for an item, copies title, description and the artist, album and year
 * from the info into the owning activity, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233819TrackInfoCallback implements TrackInfoListener {
    final Audio233819 owner;
    final AudioItem item;

    Audio233819TrackInfoCallback(Audio233819 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
