/*
 * Receives the metadata lookup result for one AudioItem and writes it straight into Audio233787's
 * fields. The task and the pending item are nulled in place rather than through helper methods.
 */
package com.mivorio.dev674155.app715704;

/**
 * Fills the owner's track-info fields from the lookup result, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audio233787TrackInfoCallback
    implements TrackInfoListener
{
    Audio233787TrackInfoCallback(Audio233787 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier track are not
        // shown.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Cleared before showDialog(2), so the item whose lookup just finished is no longer marked
        // pending.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    final Audio233787 owner;
    final AudioItem item;
}
