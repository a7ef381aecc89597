/*
 * Load listener that passes a fetched TrackResult, together with its item, to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev674155.app715704;

final class Audio233779TrackLoaderCallback implements MetadataFetchTask.LoadListener
{
	final Audio233779 activity;
	final AudioItem item;

	Audio233779TrackLoaderCallback(Audio233779 activity, AudioItem audioitem)
	{
		super();
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackResult html)
	{
		activity.showTrackInfo(item, html);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only codes -3 and -1 record the failed url in lastBadHtml; every other code is ignored.
		switch(errorCode)
		{
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
