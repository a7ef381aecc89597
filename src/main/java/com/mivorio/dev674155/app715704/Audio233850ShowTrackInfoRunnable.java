/*
 * Shows the track info dialog using only the AudioItem's own title and description. It first
 * removes dialog 3 and stops any running lookup.
 */
package com.mivorio.dev674155.app715704;

final class Audio233850ShowTrackInfoRunnable implements Runnable {
    final Audio233850 activity;
    final AudioItem item;

    Audio233850ShowTrackInfoRunnable(Audio233850 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // These fields are cleared so that values from an earlier track never appear in the
        // dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
