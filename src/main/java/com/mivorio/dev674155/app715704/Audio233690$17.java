package com.mivorio.dev674155.app715704;

final class Audio233690$17 implements TrackInfoListener {
  final /* synthetic */ AudioItem val$item;
  final /* synthetic */ Audio233690 this$0;

  Audio233690$17(Audio233690 this$0, AudioItem val) {
    this.this$0 = this$0;
    val$item = val;
  }

  @Override
  public final void onInfoLoaded(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown, so both never stay up together.
    this.this$0.removeDialog(3);
    Audio233690.access$5100(this.this$0);
    this.this$0.dialogTitle = this.val$item.title;
    // When info is null, the fields are reset to empty strings so that values from an earlier item
    // do not carry into dialog 2.
    if (info != null) {
      this.this$0.dialogArtist = info.artist;
      this.this$0.dialogAlbum = info.album;
      this.this$0.dialogYear = info.year;
    } else {
      this.this$0.dialogArtist = "";
      this.this$0.dialogAlbum = "";
      this.this$0.dialogYear = "";
    }
    this.this$0.dialogComment = "";
    this.this$0.dialogDescription = this.val$item.description;
    Audio233690.access$4900(this.this$0);
    // Set after the fields are filled and before access$5300 runs.
    this.this$0.hasTrackInfo = true;
    Audio233690.access$5300(this.this$0);
    this.this$0.showDialog(2);
  }
}
