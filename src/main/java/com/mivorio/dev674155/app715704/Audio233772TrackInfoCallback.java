package com.mivorio.dev674155.app715704;

final class Audio233772TrackInfoCallback implements TrackInfoListener {

    final Audio233772 activity;
    final AudioItem item;

    Audio233772TrackInfoCallback(Audio233772 activity_, AudioItem audioitem) {
        activity = activity_;
        item = audioitem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        // 3: loading dialog, 2: track info dialog
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, because TrackInfo supplies no comment here.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        // The fields are filled first, so the views and dialog show this item and not leftovers
        // from an earlier track.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
