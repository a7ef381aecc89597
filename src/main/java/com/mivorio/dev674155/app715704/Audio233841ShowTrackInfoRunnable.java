/*
 * When run, this removes the owner's dialog 3 and stops its lookup. It fills the info fields from
 * the item's title and description, blanks the other fields, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233841ShowTrackInfoRunnable implements Runnable {
	final Audio233841 owner;
	final AudioItem item;

	Audio233841ShowTrackInfoRunnable(Audio233841 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
