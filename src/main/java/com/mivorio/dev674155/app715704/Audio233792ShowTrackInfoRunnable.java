/*
 * Opens track info dialog 2 for one item without any lookup result, after dropping progress dialog
 * 3 and the owner's pending lookup references.
 */
package com.mivorio.dev674155.app715704;

final class Audio233792ShowTrackInfoRunnable implements Runnable {

	private final Audio233792 owner;
	private final AudioItem item;
	
	Audio233792ShowTrackInfoRunnable(Audio233792 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Clears artist, album, year and shoutcast, keeps this item's title and description, then
		// shows dialog 2.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// A zero scroll offset makes the dialog open at the top of its text.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
