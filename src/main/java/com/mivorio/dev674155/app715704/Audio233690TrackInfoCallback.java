/*
 * Takes the result of a track info lookup and fills the owner's fields from the stored item and
 * that result. It then clears the lookup state and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233690TrackInfoCallback implements TrackInfoListener {
  final AudioItem item;
  final Audio233690 owner;

  Audio233690TrackInfoCallback(Audio233690 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLookup();
    this.owner.trackInfoTitle = this.item.title;
    // A null result leaves the fields as empty strings, not null.
    if (info != null) {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Shoutcast text is blanked on every path, whatever the result holds.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    // Set after the fields are filled, before dialog 2 is shown.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
