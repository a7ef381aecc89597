/*
 * Closes dialog 3, stops any running lookup and opens dialog 2 with only the item's own title and
 * description, blanking artist, album, year and shoutcast so nothing from an earlier lookup
 * remains.
 */
package com.mivorio.dev674155.app715704;

final class Audio233769ShowTrackInfoRunnable implements Runnable {
   final Audio233769 owner;
   final AudioItem item;

   Audio233769ShowTrackInfoRunnable(Audio233769 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.stopTrackInfoLookup();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.resetTrackInfoScroll();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
