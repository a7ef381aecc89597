package com.mivorio.dev674155.app715704;

final class Audio233690TrackLoadCallback implements MetadataFetchTask.LoadListener {
  final /* synthetic */ AudioItem val$item;
  final /* synthetic */ Audio233690 this$0;

  Audio233690TrackLoadCallback(Audio233690 this$0, AudioItem val) {
    this.this$0 = this$0;
    val$item = val;
  }

  @Override
  public final void onError(String status, int failedDetails) {
    // Only codes -3 and -1 store the status text. Every other code leaves lastBadHtml
    // unchanged.
    switch (failedDetails) {
      case -3:
      case -1:
        this.this$0.lastBadHtml = status;
        return;
      default:
        return;
    }
  }

  @Override
  public final void onTrackLoaded(TrackInfo2 info) {
    // Hands the result back for the item captured when this listener was created.
    this.this$0.onTrackInfoLoaded(this.val$item, info);
  }
}
