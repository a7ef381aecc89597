package com.mivorio.dev674155.app715704;

final class Audio233849TrackInfoCallback implements TrackInfoListener {
    final Audio233849 this$0;
    final AudioItem val$item;

    Audio233849TrackInfoCallback(Audio233849 audio233849, AudioItem audioItem) {
        this.this$0 = audio233849;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed first so it is gone before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLookup();
        this.this$0.infoTrackTitle = this.val$item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // The Shoutcast field is always cleared for an item's info.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
