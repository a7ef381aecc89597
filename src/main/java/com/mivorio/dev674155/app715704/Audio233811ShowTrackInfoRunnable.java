/*
 * Runnable that closes dialog 3 and opens dialog 2 on the owning activity, showing the item's
 * title and description with every other track field blanked.
 */
package com.mivorio.dev674155.app715704;

final class Audio233811ShowTrackInfoRunnable implements Runnable
{private final AudioItem item;
private final Audio233811 eng;
Audio233811ShowTrackInfoRunnable(Audio233811 activity, AudioItem audioItem)
{
	eng = activity;
	item = audioItem;
}

@Override
public final void run()
{
	eng.removeDialog( 3 );
	eng.metadataTask = null; eng.pendingTrackItem = null;
	
	eng.trackInfoTitle = item.title;
	eng.trackInfoArtist = "";
	eng.trackInfoAlbum = "";
	eng.trackInfoYear = "";
	eng.trackInfoShoutcast = "";
	eng.trackInfoDescription = item.description;
	
	// The scroll offset returns to 0 for the new track.
	eng.trackInfoScrollY = 0;
	eng.showingTrackInfo = true;
	eng.showDialog( 2 );
}

}
