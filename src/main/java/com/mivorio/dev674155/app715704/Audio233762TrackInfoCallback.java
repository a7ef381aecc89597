/*
 * Fills the owner's track-info fields when a lookup finishes and shows dialog 2. The title and
 * description always come from the item, while artist, album and year are blanked when no
 * TrackInfo arrived.
 */
package com.mivorio.dev674155.app715704;

final class Audio233762TrackInfoCallback implements TrackInfoListener {

	final Audio233762 owner;
	final AudioItem item;

	Audio233762TrackInfoCallback(Audio233762 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// Blanking on null keeps values from an earlier track out of the dialog.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
