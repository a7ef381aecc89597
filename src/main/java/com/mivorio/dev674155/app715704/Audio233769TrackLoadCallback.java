/*
 * Passes a loaded track result for its item on to the owner's showTrackInfo and keeps the html of
 * some failed loads on the owner.
 */
package com.mivorio.dev674155.app715704;

final class Audio233769TrackLoadCallback implements MetadataFetchTask.LoadListener {
   final Audio233769 owner;
   final AudioItem item;

   Audio233769TrackLoadCallback(Audio233769 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackLoaded(TrackResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the html in lastBadHtml; any other code is ignored.
      switch (errorCode) {
         case -3:
         case -1:
            this.owner.lastBadHtml = html;
      }

   }
}
