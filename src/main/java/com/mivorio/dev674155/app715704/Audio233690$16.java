package com.mivorio.dev674155.app715704;

final class Audio233690$16 implements MetadataFetchTask.LoadListener {
  final /* synthetic */ AudioItem val$item;
  final /* synthetic */ Audio233690 this$0;

  Audio233690$16(Audio233690 this$0, AudioItem val) {
    this.this$0 = this$0;
    val$item = val;
  }

  @Override
  public final void onStatusChanged(String status, int failedDetails) {
    // Only codes -3 and -1 store the status text. Every other code leaves lastStatusMessage
    // unchanged.
    switch (failedDetails) {
      case -3:
      case -1:
        this.this$0.lastStatusMessage = status;
        return;
      default:
        return;
    }
  }

  @Override
  public final void onTrackResult(TrackInfo2 info) {
    // Hands the result back for the item captured when this listener was created.
    Audio233690.access$3100(this.this$0, this.val$item, info);
  }
}
