/*
 * Handles a finished track info lookup for one item by stopping the lookup, filling the owner's
 * info fields and showing dialog 2. A null result gives blank artist, album and year.
 */
package com.mivorio.dev674155.app715704;

final class Audio233841TrackInfoCallback implements TrackInfoListener {
	final Audio233841 owner;
	final AudioItem item;

	Audio233841TrackInfoCallback(Audio233841 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		// Title and description come from the item in both branches.
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// Shoutcast is always empty on this path.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		
		owner.resetTrackInfoScroll();

		// Set before the dialog is prepared and shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
