/*
 * Removes dialog 3 and stops the track info lookup. It then fills the parent's track info fields
 * with the item's title and description and empty strings for artist, album, year and shoutcast,
 * resets the scroll, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev674155.app715704;

/**
 * This gives the same result as Audio233693TrackInfoCallback with null info.
 */
final class UnknownTrackInfoRunnable implements Runnable {
	final Audio233693 parent;
	final AudioItem item;
	UnknownTrackInfoRunnable(Audio233693 a, AudioItem item) {
		this.parent = a;
		this.item = item;
	}
	
	@Override
	public final void run() {
		parent.removeDialog(3);
		parent.stopTrackInfoLookup();
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.resetTrackInfoScroll();
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
}
