/*
 * Fills the host's track-info fields when a lookup finishes, then replaces dialog 3 with dialog 2.
 * The title and description always come from the item; the artist, album and year come from the
 * result, or are blank when it is null.
 */
package com.mivorio.dev674155.app715704;

final class Audio233839TrackInfoCallback implements
        TrackInfoListener
{
    final Audio233839 host;
    final AudioItem item;

    Audio233839TrackInfoCallback(Audio233839 host, AudioItem audioItem)
    {
        super();
        this.host = host;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        host.removeDialog(3);
        host.stopTrackInfoLookup();
        host.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            host.trackInfoArtist = trackinfo.artist;
            host.trackInfoAlbum = trackinfo.album;
            host.trackInfoYear = trackinfo.year;
        } else
        {
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, even when a result is present.
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        host.resetTrackInfoScroll();
        host.showingTrackInfo = true;
        host.showDialog(2);
    }
}
