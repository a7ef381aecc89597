package com.mivorio.dev674155.app715704;

final class TrackLoadCallback
  implements MetadataFetchTask.LoadListener
{
  final Audio233852 owner;
  final AudioItem item;

  TrackLoadCallback(Audio233852 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResolveError(String html, int errorCode)
  {
    switch (errorCode)
    {
    default: 
      return;
    case -1: 
    case -3: 
      this.owner.lastBadHtml = html;
      return;
    }
  }
  
  @Override
  public final void onResolved(TrackInfo2 trackInfo)
  {
    Audio233852.access$3100(this.owner, this.item, trackInfo);
  }
}
