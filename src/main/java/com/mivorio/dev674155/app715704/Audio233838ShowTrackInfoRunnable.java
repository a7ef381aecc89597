package com.mivorio.dev674155.app715704;

final class Audio233838ShowTrackInfoRunnable
    implements Runnable
{
    final Audio233838 this$0;
    final AudioItem val$item;

    Audio233838ShowTrackInfoRunnable(Audio233838 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as the TrackInfoListener path, with no track data, so artist,
        // album and year are always empty. Here the lookup is ended before the fields are set.
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
