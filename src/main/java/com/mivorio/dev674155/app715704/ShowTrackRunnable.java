/*
 * Swaps the owner from its pending track-info load to a track-info view built from the item's
 * title and description: it removes dialog 3, clears the loader task and pending item, blanks the
 * other info fields, resets scrolling, and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class ShowTrackRunnable implements Runnable {

	final Audio233818 owner;
	final AudioItem item;

    ShowTrackRunnable(Audio233818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoLoaderTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
