/*
 * Runnable that closes dialog 3, stops any track-info lookup, fills the owner's fields from the
 * item with empty year, artist, album and notes, and then shows dialog 2. trackInfoReady is set
 * before showDialog so the dialog finds complete data.
 */
package com.mivorio.dev674155.app715704;

final class Audio233791ShowTrackInfoRunnable implements Runnable
{

    final Audio233791 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.resetTrackInfoDialog();
        owner.itemTitle = item.title;
        owner.trackYear = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackNotes = "";
        owner.itemUrl = item.uri;
        owner.updateTrackInfoViews();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

    Audio233791ShowTrackInfoRunnable(Audio233791 owner, AudioItem audioitem) {
        super();
        this.owner = owner;
        item = audioitem;
    }
}
