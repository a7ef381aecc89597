/*
 * Runnable that removes dialog 3, stops any track info lookup, then shows dialog 2 with the item's
 * own title and description, clearing the artist, album, year and trackInfoShoutcast fields first.
 */
package com.mivorio.dev674155.app715704;

final class Audio233847ShowTrackInfoRunnable implements Runnable
{

	final Audio233847 activity;
	final AudioItem item;

	Audio233847ShowTrackInfoRunnable(Audio233847 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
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
