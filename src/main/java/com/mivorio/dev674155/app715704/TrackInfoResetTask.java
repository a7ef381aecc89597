/*
 * Runnable that closes dialog 3, stops the track-info lookup and shows dialog 2 with only the
 * item's title and description, clearing the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev674155.app715704;

final class TrackInfoResetTask implements Runnable
{
    final Audio233765 activity;
    final AudioItem item;

    TrackInfoResetTask(Audio233765 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.trackInfoTitle = item.title;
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
