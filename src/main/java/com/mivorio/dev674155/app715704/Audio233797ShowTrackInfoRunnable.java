/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * Shoutcast text empty. It clears the pending task and item, resets scrolling, then swaps dialog 3
 * for dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233797ShowTrackInfoRunnable implements Runnable {
	final Audio233797 owner;
	final AudioItem item;

	Audio233797ShowTrackInfoRunnable(final Audio233797 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTrackTask = null;
		owner.pendingTrackItem = null;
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
