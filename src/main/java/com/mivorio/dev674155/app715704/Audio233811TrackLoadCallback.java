/*
 * Load listener bound to one item: on success it passes that item and the result to the owner's
 * showTrackInfo, and on error it may store the message in lastBadHtml.
 */
package com.mivorio.dev674155.app715704;

final class Audio233811TrackLoadCallback implements MetadataFetchTask.LoadListener
{private final AudioItem item;
private final Audio233811 eng;
Audio233811TrackLoadCallback(Audio233811 activity, AudioItem audioItem)
{
	eng = activity;
	item = audioItem;
}

@Override
public final void onTrackLoaded(TrackResult info)
{
	eng.showTrackInfo( item, info );
}

@Override
public final void onError(String errorMessage, int errorCode)
{
	switch (errorCode)
	{
	// Error codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
	case -3:
	case -1:
		eng.lastBadHtml = errorMessage;
		break;
	default:
		break;
	}
}

}
