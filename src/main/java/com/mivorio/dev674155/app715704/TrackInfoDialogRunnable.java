/*
 * A Runnable that swaps the owner's dialog 3 for dialog 2 showing one item's details: it stops the
 * track info lookup, copies the item's title and description, blanks the other fields and resets
 * scrolling first.
 */
package com.mivorio.dev674155.app715704;

final class TrackInfoDialogRunnable
  implements Runnable
{
  final Audio233852 owner;
  final AudioItem item;

  TrackInfoDialogRunnable(Audio233852 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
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
