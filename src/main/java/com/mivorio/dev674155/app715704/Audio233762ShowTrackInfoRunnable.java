/*
 * Shows track info dialog 2 for the captured item when no lookup result exists. Dialog 3 goes
 * first, then stopTrackInfoLookup, resetTrackInfoScroll and showingTrackInfo are all applied
 * before showDialog(2).
 */
package com.mivorio.dev674155.app715704;

final class Audio233762ShowTrackInfoRunnable implements Runnable {

	final Audio233762 owner;
	final AudioItem item;

	Audio233762ShowTrackInfoRunnable(Audio233762 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// Only the item's title and description are shown; every other field is blanked.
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
