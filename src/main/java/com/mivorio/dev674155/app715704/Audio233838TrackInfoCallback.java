package com.mivorio.dev674155.app715704;

final class Audio233838TrackInfoCallback implements TrackInfoListener
{
    final Audio233838 this$0;
    final AudioItem val$item;

    Audio233838TrackInfoCallback(Audio233838 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo gives empty strings rather than nulls. Title and description always
        // come from the item, not from trackInfo.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
