package com.mivorio.dev674155.app715704;

/**
 * Shows dialog 2 with only title and description. Unlike the listener, this clears the pending item
 * before the fields are filled.
 */
final class Audio233828SetupRunnable implements Runnable {
    final Audio233828 owner;
    final AudioItem item;
    Audio233828SetupRunnable(Audio233828 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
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
