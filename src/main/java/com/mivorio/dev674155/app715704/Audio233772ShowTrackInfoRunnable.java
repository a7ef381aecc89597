/*
 * Shows track info built from the item alone, without looking up metadata. It closes dialog 3,
 * ends any lookup, blanks artist, album, year and comment, and then opens dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233772ShowTrackInfoRunnable implements Runnable {

    final Audio233772 activity;
    final AudioItem item;

    Audio233772ShowTrackInfoRunnable(Audio233772 activity_, AudioItem audioitem) {
        activity = activity_;
        item = audioitem;
    }

    @Override
    public void run() {
        // 3: loading dialog, 2: track info dialog
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        // The fields are set before showDialog so the dialog shows this item and not values left
        // from an earlier track.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
