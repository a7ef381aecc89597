package com.mivorio.dev674155.app715704;

final class Audio233848TrackLoadCallback implements MetadataFetchTask.LoadListener {
   final Audio233848 this$0;
   final AudioItem val$item;

   Audio233848TrackLoadCallback(Audio233848 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackLoaded(TrackInfo2 result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String message, int code) {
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
