package com.mivorio.dev674155.app715704;

final class Audio233819TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final /* synthetic */ Audio233819 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio233819TrackLoadCallback(Audio233819 activity, AudioItem item) {
        this$0 = activity;
        val$audioItem = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 track) {
        this$0.showTrackInfo(val$audioItem, track);
    }

    @Override
    public final void onError(String errorHtml, int onlineStatus) {
        // Only statuses -3 and -1 record the error HTML. Any other value leaves lastErrorHtml
        // unchanged.
        switch (onlineStatus) {
            case -3: 
            case -1: 
                this$0.lastErrorHtml = errorHtml;
                break;
        }
    }
}
