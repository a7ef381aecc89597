/*
 * Once track details arrive, copies the item's title and description and the info's artist, album
 * and year into the activity's track-info fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233811TrackInfoCallback implements TrackInfoListener
{private final AudioItem item;
private final Audio233811 eng;
Audio233811TrackInfoCallback(Audio233811 activity, AudioItem audioItem)
{
	eng = activity;
	item = audioItem;
}

@Override
public final void onTrackInfoLoaded(TrackInfo info)
{
	eng.removeDialog( 3 );
	eng.metadataTask = null; eng.pendingTrackItem = null;
	
	eng.trackInfoTitle = item.title;

	// A null info leaves artist, album and year as empty strings instead of null.
	if (info != null)
	{
		eng.trackInfoArtist = info.artist;
		eng.trackInfoAlbum = info.album;
		eng.trackInfoYear = info.year;
	}
	else
	{
		eng.trackInfoArtist = "";
		eng.trackInfoAlbum = "";
		eng.trackInfoYear = "";
	}
	
	eng.trackInfoShoutcast = "";
	eng.trackInfoDescription = item.description;

	eng.trackInfoScrollY = 0;
	eng.showingTrackInfo = true;
	eng.showDialog( 2 );
}

}
