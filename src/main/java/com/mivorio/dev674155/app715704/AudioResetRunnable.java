/*
 * Opens the track-info dialog for one AudioItem without lookup data: it removes dialog 3, stops
 * the lookup, takes title and description from the item, blanks the other fields and opens dialog
 * 2.
 */
package com.mivorio.dev674155.app715704;

final class AudioResetRunnable implements java.lang.Runnable {
	final Audio233784 owner;
	final AudioItem item;

	AudioResetRunnable(Audio233784 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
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
