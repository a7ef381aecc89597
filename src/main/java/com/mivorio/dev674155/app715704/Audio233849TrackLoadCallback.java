package com.mivorio.dev674155.app715704;

final class Audio233849TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233849 this$0;
    final AudioItem val$item;

    Audio233849TrackLoadCallback(Audio233849 audio233849, AudioItem audioItem) {
        this.this$0 = audio233849;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message. All other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastStatusHtml = message;
                return;
            default:
                return;
        }
    }
}
