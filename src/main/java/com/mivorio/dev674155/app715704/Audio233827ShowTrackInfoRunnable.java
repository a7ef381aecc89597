/*
 * Runnable that shows the owner's track info dialog 2 for one item without any lookup result,
 * keeping only the item's title and description and blanking every other field.
 */
package com.mivorio.dev674155.app715704;

final class Audio233827ShowTrackInfoRunnable
	implements Runnable
{

	final AudioItem item;
	final Audio233827 owner;

	Audio233827ShowTrackInfoRunnable(Audio233827 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The task and pending item are cleared first, so the owner no longer holds the finished
		// lookup.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
