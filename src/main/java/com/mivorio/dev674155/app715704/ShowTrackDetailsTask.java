package com.mivorio.dev674155.app715704;

/**
 * This shows the same details dialog as Audio233844TrackInfoReadyListener, but with item data only; artist,
 * album and year are always blank.
 */
final class ShowTrackDetailsTask implements Runnable {
	final Audio233844 activity;
	final AudioItem item;

	ShowTrackDetailsTask(final Audio233844 owner, final AudioItem itemToUse) {
		activity = owner;
		item = itemToUse;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
