package com.mivorio.dev674155.app715704;

final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audio233852 owner;
  final AudioItem item;

  TrackInfoCallback(Audio233852 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio233852.access$5100(this.owner);
    this.owner.trackInfoTitle = this.item.title;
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
    Audio233852.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    Audio233852.access$5300(this.owner);
    this.owner.showDialog(2);
  }
}
