/*
 * Replaces dialog 3 with dialog 2 showing only the item's own title and description, after ending
 * the pending lookup; other fields are blanked so no earlier track's values remain.
 */
package com.mivorio.dev674155.app715704;

final class Audio233845ShowTrackInfoRunnable implements Runnable {
	final Audio233845 owner;
	final AudioItem item;

	Audio233845ShowTrackInfoRunnable(Audio233845 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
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
