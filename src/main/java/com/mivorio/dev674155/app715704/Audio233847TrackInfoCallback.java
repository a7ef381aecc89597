/*
 * TrackInfoListener that follows the same steps as the show-track runnable with a lookup result.
 * The title and description always come from the item; artist, album and year come from the
 * TrackInfo, or are blank when it is null, and trackInfoShoutcast is always cleared.
 */
package com.mivorio.dev674155.app715704;

final class Audio233847TrackInfoCallback implements TrackInfoListener
{

	final Audio233847 activity;
	final AudioItem item;

	Audio233847TrackInfoCallback(Audio233847 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo2)
	{
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		if (null != trackInfo2) {
			activity.trackInfoArtist = trackInfo2.artist;
			activity.trackInfoAlbum = trackInfo2.album;
			activity.trackInfoYear = trackInfo2.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
