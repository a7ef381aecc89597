/*
 * Binds one item to its owner so a loaded result reaches the owner's onTrackInfoLoaded together
 * with that item. On error, it only records the status text, and only for some codes.
 */
package com.mivorio.dev674155.app715704;

final class Audio233690TrackLoadCallback implements MetadataFetchTask.LoadListener {
  final AudioItem item;
  final Audio233690 owner;

  Audio233690TrackLoadCallback(Audio233690 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String status, int failedDetails) {
    // Only codes -3 and -1 store the status text. Every other code leaves lastBadHtml
    // unchanged.
    switch (failedDetails) {
      case -3:
      case -1:
        this.owner.lastBadHtml = status;
        return;
      default:
        return;
    }
  }

  @Override
  public final void onTrackLoaded(TrackResult info) {
    this.owner.onTrackInfoLoaded(this.item, info);
  }
}
