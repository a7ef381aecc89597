package com.mivorio.dev674155.app715704;

/**
 * Shows the song info dialog with only the item's title and description.
 */
final class Audio233826ShowTrackInfoRunnable implements Runnable {
	final Audio233826 owner;
	final AudioItem item;

	Audio233826ShowTrackInfoRunnable(Audio233826 aOwner, AudioItem aItem) {
		owner = aOwner;
		item = aItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		// populate track info screen
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Only the title and description come from the item. The other fields are blanked so no
		// earlier lookup result shows.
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
