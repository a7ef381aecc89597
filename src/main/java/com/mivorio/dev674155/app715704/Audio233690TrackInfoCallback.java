package com.mivorio.dev674155.app715704;

final class Audio233690TrackInfoCallback implements TrackInfoListener {
  final /* synthetic */ AudioItem val$item;
  final /* synthetic */ Audio233690 this$0;

  Audio233690TrackInfoCallback(Audio233690 this$0, AudioItem val) {
    this.this$0 = this$0;
    val$item = val;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown, so both never stay up together.
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoLookup();
    this.this$0.trackInfoTitle = this.val$item.title;
    // When info is null, the fields are reset to empty strings so that values from an earlier item
    // do not carry into dialog 2.
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoScroll();
    // Set after the fields are filled, before dialog 2 is shown.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
