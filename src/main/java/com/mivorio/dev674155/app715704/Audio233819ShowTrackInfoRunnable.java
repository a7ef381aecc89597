/*
 * Shows the track-info dialog for an item using only its title and description, blanking artist,
 * album, year and shoutcast fields on the owning activity.
 */
package com.mivorio.dev674155.app715704;

final class Audio233819ShowTrackInfoRunnable implements Runnable {
    final Audio233819 owner;
    final AudioItem item;

    Audio233819ShowTrackInfoRunnable(Audio233819 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the pending task and item cleared before the fields that
        // showDialog(2) reads are filled.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
