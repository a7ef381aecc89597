/*
 * A load listener that hands a fetched TrackResult, together with its AudioItem, to the owner's
 * showTrackInfoDialog. On error it keeps the message as lastBadHtml only for codes -1 and -3 and
 * ignores every other code.
 */
package com.mivorio.dev674155.app715704;

final class Audio233851TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233851			owner;
	final AudioItem			item;

	Audio233851TrackLoadCallback(Audio233851 owner, AudioItem audioitem) {
		this.owner   = owner;
		item    = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackResult trackresult)
	{
		owner.showTrackInfoDialog(item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
		default:
			break;

		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}
}
