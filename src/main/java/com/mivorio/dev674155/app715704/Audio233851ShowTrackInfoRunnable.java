/*
 * A Runnable that fills the owner's track-info fields from an AudioItem's title and description
 * alone, clears artist, album, year and shoutcast, and then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233851ShowTrackInfoRunnable implements Runnable {
	final Audio233851			owner;
	final AudioItem			item;

	Audio233851ShowTrackInfoRunnable(Audio233851 owner, AudioItem audioitem) {
		this.owner   = owner;
		item    = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
