/*
 * Callback for a track-info lookup: it closes dialog 3, stops the lookup, and fills the activity's
 * track-info fields before showing dialog 2. The title and description are always taken from the
 * item.
 */
package com.mivorio.dev674155.app715704;

final class TrackInfoResultListener implements TrackInfoListener
{
    final Audio233765 activity;
    final AudioItem item;
    
    TrackInfoResultListener(Audio233765 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values from an earlier item remain in
        // the dialog.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All trackInfo fields are assigned first, since dialog 2 follows
        // them.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
