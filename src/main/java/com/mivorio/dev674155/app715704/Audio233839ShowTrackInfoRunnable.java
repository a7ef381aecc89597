/*
 * Shows track info for an item using only its own title and description. It closes dialog 3, stops
 * any lookup, blanks the artist, album, year and shoutcast fields on the host, resets the scroll
 * and then shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233839ShowTrackInfoRunnable
        implements Runnable
{
    final AudioItem item;
    final Audio233839 host;

    Audio233839ShowTrackInfoRunnable(Audio233839 host, AudioItem audioItem)
    {
        super();
        this.host = host;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        host.removeDialog(3);
        host.stopTrackInfoLookup();
        host.trackInfoTitle = item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        host.resetTrackInfoScroll();
        host.showingTrackInfo = true;
        host.showDialog(2);
    }
}
