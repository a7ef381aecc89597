package com.mivorio.dev674155.app715704;

final class Audio233791TrackInfoCallback implements TrackInfoListener
{
 
    final Audio233791 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.itemTitle = val$item.title;
        // A null result clears the fields so no values from a previous track remain.
        if (trackinfo != null)
        {
            this$0.trackYear = trackinfo.year;
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
        } else
        {
            this$0.trackYear = "";
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        this$0.trackNotes = "";
        this$0.itemUrl = val$item.uri;
        this$0.updateTrackInfoViews();
        // Set after the views are updated and before dialog 2 is shown.
        this$0.trackInfoReady = true;
        this$0.resetTrackInfoDialog();
        // Dialog 2 is shown only after the track fields are filled.
        this$0.showDialog(2);
    }

    Audio233791TrackInfoCallback(Audio233791 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }
}
