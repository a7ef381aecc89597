/*
 * Listener that, once track info arrives, removes dialog 3, ends the owner's pending lookup,
 * copies the result's artist, album and year with the item's title and description into the
 * owner's fields, and opens dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233844TrackInfoReadyListener implements TrackInfoListener {
	final Audio233844 activity;
	final AudioItem item;

	Audio233844TrackInfoReadyListener(final Audio233844 owner, final AudioItem itemToUse) {
		activity = owner;
		item = itemToUse;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked instead of keeping the previous
		// track's values.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// The flag is raised before showDialog, so preparing the dialog sees it.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
