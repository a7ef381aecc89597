/*
 * LoadListener that passes a loaded result, with its item, to the activity's showTrackInfo. On
 * error it only stores the returned HTML, for modes -3 and -1; every other error code is ignored.
 */
package com.mivorio.dev674155.app715704;

final class Audio233847TrackLoadCallback implements MetadataFetchTask.LoadListener
{

	final Audio233847 activity;
	final AudioItem item;

	Audio233847TrackLoadCallback(Audio233847 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String trackInfoHtml, int mode)
	{
		// Keep the returned page for the error codes -3 and -1
		switch (mode) {
		case -3:
		case -1:
			activity.lastBadHtml = trackInfoHtml;
			break;
		default:
			break;
		}
	}
}
