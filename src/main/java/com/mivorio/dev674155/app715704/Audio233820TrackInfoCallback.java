/*
 * Receives loaded track info for one audio item, copies it into the owner's track-info fields,
 * then calls the owner's URL and control updates and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233820TrackInfoCallback implements TrackInfoListener {

	final Audio233820 owner;
	final AudioItem item;

	Audio233820TrackInfoCallback(final Audio233820 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year.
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
		owner.updateTrackInfoUrls();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoControls();
		owner.showDialog(2);
	}
}
