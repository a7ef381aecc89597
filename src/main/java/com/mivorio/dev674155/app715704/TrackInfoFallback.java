/*
 * Runnable that clears trackInfoTask and trackInfoItem first, so the activity holds no pending
 * request, then fills the display fields, sets showingTrackInfo and opens dialog 2 in place of
 * dialog 3.
 */
package com.mivorio.dev674155.app715704;

/**
 * shows the item's title and description with all metadata fields blank, using the same dialogs as
 * Audio233808TrackInfoReadyListener
 */
final class TrackInfoFallback implements Runnable {
    final Audio233808 activity;
    final AudioItem item;

    TrackInfoFallback(Audio233808 audio, AudioItem audioItem) {
        super();
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // the scroll offset resets to 0 so the text shows from its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
