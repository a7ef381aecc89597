/*
 * A load listener tied to one owner and one item: a loaded result goes, with that item, to the
 * owner's showTrackInfo, and an error can only change the owner's lastError.
 */
package com.mivorio.dev674155.app715704;

final class Audio233848TrackLoadCallback implements MetadataFetchTask.LoadListener {
   final Audio233848 owner;
   final AudioItem item;

   Audio233848TrackLoadCallback(Audio233848 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(TrackResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message in lastError; every other code is ignored.
      switch(code) {
      case -3:
      case -1:
         // A later matching error overwrites any earlier message.
         this.owner.lastError = message;
         break;
      default:
         break;
      }
   }
}
