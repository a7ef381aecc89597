/*
 * Fills the owner's track-info fields when a lookup completes, after removing dialog 3 and
 * stopping the lookup, then shows dialog 2. The title and description always come from the item,
 * and the shoutcast field is always cleared.
 */
package com.mivorio.dev674155.app715704;

final class Audio233801TrackInfoCallback implements TrackInfoListener
{
  final Audio233801 owner;
  final AudioItem item;

  Audio233801TrackInfoCallback(Audio233801 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLookup();
    this.owner.trackInfoTitle = this.item.title;
    // A null result blanks the artist, album and year instead of leaving stale values.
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
