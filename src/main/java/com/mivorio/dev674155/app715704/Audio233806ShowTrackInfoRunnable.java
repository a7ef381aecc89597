/*
 * Closes dialog 3, calls the owner's stopTrackInfoLookup, and opens dialog 2 showing only the
 * item's title and description.
 */
package com.mivorio.dev674155.app715704;

final class Audio233806ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;

	final Audio233806 owner;
	
	Audio233806ShowTrackInfoRunnable(Audio233806 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackTitle = item.title;
		// These fields are blanked so an earlier track's details are not shown.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
