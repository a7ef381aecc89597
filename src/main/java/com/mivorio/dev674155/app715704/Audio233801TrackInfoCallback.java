package com.mivorio.dev674155.app715704;

final class Audio233801TrackInfoCallback implements TrackInfoListener
{
  final Audio233801 this$0;
  final AudioItem val$item;

  Audio233801TrackInfoCallback(Audio233801 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  /**
   * Title and description always come from the item. A null trackInfo blanks artist, album and
   * year instead of keeping the values from a previous track. showingTrackInfo is set before
   * dialog 2 is shown.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoLookup();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoScroll();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
