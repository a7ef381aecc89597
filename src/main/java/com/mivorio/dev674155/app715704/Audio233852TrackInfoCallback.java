/*
 * Once track info loads for an item, closes dialog 3, ends the lookup, copies the item's title and
 * description plus the loaded artist, album and year into the owner's fields, then shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233852TrackInfoCallback
  implements TrackInfoListener
{
  final Audio233852 owner;
  final AudioItem item;

  Audio233852TrackInfoCallback(Audio233852 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLookup();
    this.owner.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values left from an earlier item are not
    // shown.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
