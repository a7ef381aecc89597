/*
 * Passes the result of a metadata fetch for one audio item back to its Audio233827 owner, showing
 * a loaded track against that item.
 */
package com.mivorio.dev674155.app715704;

final class Audio233827TrackLoadCallback
	implements com.mivorio.dev674155.app715704.MetadataFetchTask.LoadListener
{

	final AudioItem item;
	final Audio233827 owner;

	Audio233827TrackLoadCallback(Audio233827 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
		default:
			return;
		// Only codes -3 and -1 store the HTML, replacing the owner's last value; all other codes
		// are ignored.
		case -3: 
		case -1: 
			owner.lastFetchedHtml = html;
			break;
		}
		return;
	}

	@Override
	public final void onTrackLoaded(final TrackResult trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}
}
