package com.mivorio.dev674155.app715704;

final class Audio233819ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio233819 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio233819ShowTrackInfoRunnable(Audio233819 activity, AudioItem item) {
        this$0 = activity;
        val$audioItem = item;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and description. Every other
        // field is blanked so nothing from an earlier track remains.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
