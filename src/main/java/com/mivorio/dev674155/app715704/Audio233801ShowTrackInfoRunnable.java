package com.mivorio.dev674155.app715704;

/**
 * Shows the item's own title and description with every other field blank, without doing any
 * lookup. This is the same outcome as a null result in Audio233801TrackInfoCallback.
 */
final class Audio233801ShowTrackInfoRunnable implements Runnable
{
  final Audio233801 owner;
  final AudioItem item;

  Audio233801ShowTrackInfoRunnable(Audio233801 audio, AudioItem item)
  {
    this.owner = audio;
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
