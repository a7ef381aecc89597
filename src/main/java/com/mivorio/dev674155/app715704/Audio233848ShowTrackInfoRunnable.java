/*
 * A Runnable that fills the owner's track info fields from the item alone, keeping its title and
 * description and blanking artist, album, year and Shoutcast, then replaces dialog 3 with dialog
 * 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233848ShowTrackInfoRunnable implements Runnable {
   final Audio233848 owner;
   final AudioItem item;

   Audio233848ShowTrackInfoRunnable(Audio233848 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   /**
    * Same result as a null track info.
    */
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.stopTrackInfoLookup();
      this.owner.trackTitle = this.item.title;
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      this.owner.resetTrackInfoScroll();
      // The flag is set before dialog 2 is requested, after every field above is written.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
