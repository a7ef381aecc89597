/*
 * Listener that copies a finished lookup into the owner. Year, artist and album come from the
 * result, or are empty strings when the result is null; title and URL always come from the bound
 * item.
 */
package com.mivorio.dev674155.app715704;

final class Audio233791TrackInfoCallback implements TrackInfoListener
{
 
    final Audio233791 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.itemTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackYear = trackinfo.year;
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
        } else
        {
            owner.trackYear = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        owner.trackNotes = "";
        owner.itemUrl = item.uri;
        owner.updateTrackInfoViews();
        owner.trackInfoReady = true;
        // Unlike the runnable, this resets the dialog after the fields and views are updated, just
        // before dialog 2 is shown.
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio233791TrackInfoCallback(Audio233791 owner, AudioItem audioitem) {
        super();
        this.owner = owner;
        item = audioitem;
    }
}
