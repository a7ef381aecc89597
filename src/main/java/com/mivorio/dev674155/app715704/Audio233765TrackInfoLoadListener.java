/*
 * Passes a metadata lookup for one captured item back to the activity. A loaded result goes to
 * showTrackInfo paired with the item captured at construction, so the result stays tied to its
 * track. Errors never reach showTrackInfo; they only record text on the activity.
 */
package com.mivorio.dev674155.app715704;

final class Audio233765TrackInfoLoadListener implements MetadataFetchTask.LoadListener
{
    final Audio233765 activity;
    final AudioItem item;
    
    Audio233765TrackInfoLoadListener(Audio233765 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String errorMsg, int errorCode)
    {
        // Only codes -3 and -1 keep the message in lastMetadataUrl. Every other code is ignored.
        switch (errorCode) {
	        case -3:
	        case -1:
	        	activity.lastMetadataUrl = errorMsg;
	        	break;
        }
    }
}
