package com.mivorio.dev674155.app715704;

/**
 * Shows the item's own title and description with every other field blank, without doing any
 * lookup. This is the same outcome as a null result in Audio233801TrackInfoCallback.
 */
final class Audio233801ShowTrackInfoRunnable implements Runnable
{
  final Audio233801 this$0;
  final AudioItem val$item;

  Audio233801ShowTrackInfoRunnable(Audio233801 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoLookup();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoScroll();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
