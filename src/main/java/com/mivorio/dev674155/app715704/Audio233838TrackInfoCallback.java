/*
 * Handles the end of a track-info lookup for one AudioItem: it removes dialog 3 and stops the
 * lookup. It then fills the owner's track-info fields from the item's title and description and
 * from the returned artist, album and year, and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233838TrackInfoCallback implements TrackInfoListener
{
    final Audio233838 owner;
    final AudioItem item;

    Audio233838TrackInfoCallback(Audio233838 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null, so the dialog
        // can show them directly.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
