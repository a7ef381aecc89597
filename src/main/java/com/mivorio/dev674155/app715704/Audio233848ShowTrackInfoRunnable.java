package com.mivorio.dev674155.app715704;

final class Audio233848ShowTrackInfoRunnable implements Runnable {
   final Audio233848 this$0;
   final AudioItem val$item;

   Audio233848ShowTrackInfoRunnable(Audio233848 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * Same result as a null track info.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.stopTrackInfoLookup();
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.resetTrackInfoScroll();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
