/*
 * Listener for one item's metadata fetch: a loaded track goes to the owner's showTrackInfo, and
 * error codes -1 and -3 store the failing HTML on the owner.
 */
package com.mivorio.dev674155.app715704;

final class Audio233852TrackLoadCallback
  implements MetadataFetchTask.LoadListener
{
  final Audio233852 owner;
  final AudioItem item;

  Audio233852TrackLoadCallback(Audio233852 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    // Other error codes are ignored, so lastBadHtml keeps its earlier value.
    default: 
      return;
    case -1: 
    case -3: 
      this.owner.lastBadHtml = html;
      return;
    }
  }
  
  @Override
  public final void onTrackLoaded(TrackResult trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }
}
