package com.mivorio.dev674155.app715704;

final class Audio233690ShowTrackInfoRunnable implements Runnable {
  final /* synthetic */ AudioItem val$item;
  final /* synthetic */ Audio233690 this$0;

  Audio233690ShowTrackInfoRunnable(Audio233690 this$0, AudioItem val) {
    this.this$0 = this$0;
    val$item = val;
  }

  @Override
  public final void run() {
    // Fallback path: only the title and description come from the item, and every other dialog
    // field is emptied.
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoLookup();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoScroll();
    // Set even though no track info was loaded, so dialog 2 still opens.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
