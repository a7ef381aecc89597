package com.mivorio.dev674155.app715704;

final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener
{
    final Audio233765 activity;
    final AudioItem item;
    
    TrackInfoLoadListener(Audio233765 audio233765, AudioItem audioitem)
    {
        activity = audio233765;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onLoadError(String errorMsg, int errorCode)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
	        case -3:
	        case -1:
	        	activity.lastBadHtml = errorMsg;
	        	break;
        }
    }
}
