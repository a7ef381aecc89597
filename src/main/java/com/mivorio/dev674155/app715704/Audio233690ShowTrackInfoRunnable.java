/*
 * When run, it closes dialog 3 and stops the owner's lookup. It then fills the owner's track info
 * fields from the item alone, with artist, album, year and shoutcast left blank, and shows dialog
 * 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233690ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio233690 owner;

  Audio233690ShowTrackInfoRunnable(Audio233690 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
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
