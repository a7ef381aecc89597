package com.mivorio.dev674155.app715704;

final class Audio233690$18 implements Runnable {
  final /* synthetic */ AudioItem val$item;
  final /* synthetic */ Audio233690 this$0;

  Audio233690$18(Audio233690 this$0, AudioItem val) {
    this.this$0 = this$0;
    val$item = val;
  }

  @Override
  public final void run() {
    // Fallback path: only the title and description come from the item, and every other dialog
    // field is emptied.
    this.this$0.removeDialog(3);
    Audio233690.access$5100(this.this$0);
    Audio233690.access$5300(this.this$0);
    this.this$0.dialogTitle = this.val$item.title;
    this.this$0.dialogArtist = "";
    this.this$0.dialogAlbum = "";
    this.this$0.dialogYear = "";
    this.this$0.dialogComment = "";
    this.this$0.dialogDescription = this.val$item.description;
    Audio233690.access$4900(this.this$0);
    // Set even though no track info was loaded, so dialog 2 still opens.
    this.this$0.hasTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
