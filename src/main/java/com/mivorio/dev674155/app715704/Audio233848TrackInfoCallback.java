package com.mivorio.dev674155.app715704;

final class Audio233848TrackInfoCallback implements TrackInfoListener {
   final Audio233848 this$0;
   final AudioItem val$item;

   Audio233848TrackInfoCallback(Audio233848 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.stopTrackInfoLookup();
      this.this$0.trackTitle = this.val$item.title;
      // A null info leaves artist, album and year as empty strings rather than null.
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.resetTrackInfoScroll();
      // The flag is set before showDialog(2), so the dialog builds from the
      // fields set above.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
