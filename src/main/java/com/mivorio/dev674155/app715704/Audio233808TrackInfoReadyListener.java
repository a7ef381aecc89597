/*
 * Takes the result of a track info load, clears the activity's pending task and item, copies the
 * item's title and description and the result's artist, album and year into the activity's fields,
 * then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233808TrackInfoReadyListener implements TrackInfoListener {
    final Audio233808 activity;
    final AudioItem item;

    Audio233808TrackInfoReadyListener(Audio233808 audio, AudioItem audioItem) {
        super();
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // a null result still opens the dialog, with artist, album and year left blank.
        if (ti != null) {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        } else  {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // the scroll offset resets so the text shows from its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
