package com.mivorio.dev674155.app715704;

final class Audio233849ShowTrackInfoRunnable implements Runnable {
    final Audio233849 this$0;
    final AudioItem val$item;

    Audio233849ShowTrackInfoRunnable(Audio233849 audio233849, AudioItem audioItem) {
        this.this$0 = audio233849;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's title and description with all lookup fields left blank.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLookup();
        this.this$0.infoTrackTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
