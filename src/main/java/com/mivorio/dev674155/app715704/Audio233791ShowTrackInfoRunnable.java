package com.mivorio.dev674155.app715704;

final class Audio233791ShowTrackInfoRunnable implements Runnable
{

    final Audio233791 this$0;
    final AudioItem val$item;

    /**
     * Like a lookup with no result: all track fields are blanked. The dialog is reset before the
     * fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.resetTrackInfoDialog();
        this$0.itemTitle = val$item.title;
        this$0.trackYear = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackNotes = "";
        this$0.itemUrl = val$item.uri;
        this$0.updateTrackInfoViews();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audio233791ShowTrackInfoRunnable(Audio233791 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }
}
