/*
 * Ends the track info lookup for one item and fills the Audio233775 activity's track fields from
 * that item alone, with no fetched metadata, before dialog 2 replaces dialog 3.
 */
package com.mivorio.dev674155.app715704;

final class Audio233775ShowTrackInfoRunnable
		implements Runnable
{

	@Override
	public final void run()
	{
		// Shows the item's own text with every metadata field blanked, then opens dialog 2.
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		// The shoutcast text is cleared too, because no stream status was fetched for this item.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio233775ShowTrackInfoRunnable(Audio233775 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	final Audio233775 audio;
	final AudioItem item;
}
