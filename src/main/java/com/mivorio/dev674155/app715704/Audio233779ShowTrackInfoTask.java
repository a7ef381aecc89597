/*
 * Runnable that fills the activity's track-info fields from an AudioItem alone, clearing artist,
 * album, year and shoutcast, then shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233779ShowTrackInfoTask
	implements Runnable
{
	final Audio233779 activity;
	final AudioItem item;

	Audio233779ShowTrackInfoTask(Audio233779 activity, AudioItem audioitem)
	{
		super();
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Any lookup is stopped before the fields are overwritten.
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
    	activity.trackInfoTitle = item.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
    	activity.showDialog(2);
	}
}
