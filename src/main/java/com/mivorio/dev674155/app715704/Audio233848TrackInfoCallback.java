/*
 * Callback for a finished track info lookup: it removes dialog 3, stops the lookup, copies the
 * item's title and description and the info's artist, album and year into the owner, then shows
 * dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233848TrackInfoCallback implements TrackInfoListener {
   final Audio233848 owner;
   final AudioItem item;

   Audio233848TrackInfoCallback(Audio233848 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.stopTrackInfoLookup();
      this.owner.trackTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year left blank.
      if(info != null) {
         this.owner.trackArtist = info.artist;
         this.owner.trackAlbum = info.album;
         this.owner.trackYear = info.year;
      } else {
         this.owner.trackArtist = "";
         this.owner.trackAlbum = "";
         this.owner.trackYear = "";
      }

      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      this.owner.resetTrackInfoScroll();
      // The flag is set before showDialog(2), so the dialog builds from the
      // fields set above.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
