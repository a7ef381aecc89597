/*
 * Receives the result of a track info lookup for one item. It writes the item's title and
 * description and any artist, album and year into the owner's fields, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233827TrackInfoCallback
	implements com.mivorio.dev674155.app715704.TrackInfoListener
{

	final AudioItem item;
	final Audio233827 owner;

	Audio233827TrackInfoCallback(Audio233827 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are never
		// shown.
		if (trackInfo == null)
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		owner.trackInfoShoutcast = "";
		// Title and description always come from the item, never from trackInfo.
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
