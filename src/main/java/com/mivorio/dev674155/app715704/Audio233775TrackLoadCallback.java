/*
 * Receives the result of a metadata fetch for one item: a success shows the track info dialog, and
 * errors with codes -1 or -3 store their text on the audio object.
 */
package com.mivorio.dev674155.app715704;

final class Audio233775TrackLoadCallback
		implements MetadataFetchTask.LoadListener
{

	@Override
	public final void onTrackLoaded(TrackResult info)
	{
		audio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String error, int code)
	{
		switch (code)
		{
		case -3:
		case -1:
			audio.lastBadHtml = error;
			break;

		default:
			break;
		}
	}

	Audio233775TrackLoadCallback(Audio233775 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	final Audio233775 audio;
	final AudioItem item;
}
