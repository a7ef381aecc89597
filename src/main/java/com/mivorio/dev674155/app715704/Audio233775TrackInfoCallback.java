/*
 * Takes a track info lookup result for one item and copies its artist, album and year into the
 * Audio233775 activity, then swaps progress dialog 3 for dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233775TrackInfoCallback
		implements TrackInfoListener
{

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		// Removes dialog 3 before dialog 2 is shown.
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.trackTitle = item.title;
		if (info != null)
		{
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		}
		else
		{
			// A null result blanks these three fields, so only the item's title and description
			// show.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackInfoScroll();
		// Set before showDialog so the dialog sees the new track state.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio233775TrackInfoCallback(Audio233775 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	final Audio233775 audio;
	final AudioItem item;
}
