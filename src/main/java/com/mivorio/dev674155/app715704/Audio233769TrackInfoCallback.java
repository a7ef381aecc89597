/*
 * Handles a finished track info lookup by closing dialog 3, stopping the lookup, filling the
 * owner's track info fields and opening dialog 2. Artist, album and year come from the result when
 * present and are blanked for a null result, while title and description always come from the
 * item.
 */
package com.mivorio.dev674155.app715704;

final class Audio233769TrackInfoCallback implements TrackInfoListener {
   final Audio233769 owner;
   final AudioItem item;

   Audio233769TrackInfoCallback(Audio233769 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.stopTrackInfoLookup();
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // The shoutcast field is always cleared, whatever the result holds.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.resetTrackInfoScroll();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
