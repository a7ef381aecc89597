/*
 * Loader listener for one item. A loaded result is passed, together with the item captured at
 * construction, to the activity's showTrackInfo. Errors may leave their message in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev674155.app715704;

final class Audio233795TrackLoadCallback implements MetadataFetchTask.LoadListener {
    final Audio233795 activity;
    final com.mivorio.dev674155.app715704.AudioItem item;
    Audio233795TrackLoadCallback(Audio233795 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int what)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other codes are dropped.
        switch (what)
        {
        case -3: 
        case -1: 
            activity.lastBadHtml = message;
            break;
        }
    }
}
