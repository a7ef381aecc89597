package com.mivorio.dev674155.app715704;

final class Audio233848$16 implements TrackLoader.Callback {
   final Audio233848 this$0;
   final AudioItem val$item;

   Audio233848$16(Audio233848 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackLoaded(TrackResult result) {
      Audio233848.showTrackInfo(this.this$0, this.val$item, result);
   }

   @Override
   public final void onTrackError(String message, int code) {
      // Only codes -3 and -1 store the message in lastError; every other code is ignored.
      switch(code) {
      case -3:
      case -1:
         this.this$0.lastError = message;
         break;
      default:
         break;
      }
   }
}
