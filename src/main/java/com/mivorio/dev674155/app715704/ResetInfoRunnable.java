/*
 * Shows dialog 2 for an item with only its title and description after removing dialog 3 and
 * stopping the lookup; artist, album, year and Shoutcast fields are reset to empty strings.
 */
package com.mivorio.dev674155.app715704;

final class ResetInfoRunnable implements Runnable {

	final Audio233780 owner;
	final AudioItem item;

	ResetInfoRunnable(Audio233780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// 3: loading dialog, 2: track info dialog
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
