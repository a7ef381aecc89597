/*
 * TrackInfoListener that, once a lookup returns, fills the activity's track-info fields from the
 * item and the returned TrackInfo, then shows dialog 2, in the same steps as the show task.
 */
package com.mivorio.dev674155.app715704;

final class Audio233779TrackInfoCallback implements TrackInfoListener
{
	final Audio233779 activity;
	final AudioItem item;

	Audio233779TrackInfoCallback(Audio233779 activity, AudioItem audioitem)
	{
		super();
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown with this one.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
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
