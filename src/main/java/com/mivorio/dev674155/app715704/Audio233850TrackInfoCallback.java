/*
 * Receives a track info lookup result and shows it the same way the no-lookup runnable does. The
 * difference is that artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev674155.app715704;

final class Audio233850TrackInfoCallback implements TrackInfoListener {
    final Audio233850 activity;
    final AudioItem item;

    Audio233850TrackInfoCallback(Audio233850 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than keeping the previous
        // track's values.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // A lookup never fills the shoutcast field; it is always cleared here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // Set after the scroll reset and before the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
