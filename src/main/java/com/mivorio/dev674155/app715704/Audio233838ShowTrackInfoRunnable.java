package com.mivorio.dev674155.app715704;

final class Audio233838ShowTrackInfoRunnable
    implements Runnable
{
    final Audio233838 owner;
    final AudioItem item;

    Audio233838ShowTrackInfoRunnable(Audio233838 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as the TrackInfoListener path, with no track data, so artist,
        // album and year are always empty. Here the lookup is ended before the fields are set.
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
