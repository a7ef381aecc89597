/*
 * Runs when a track-info lookup finishes: closes dialog 3, stops the lookup, copies the item's
 * title and description and the result's artist, album and year into the owner, resets the scroll
 * position, then shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233845TrackInfoCallback implements TrackInfoListener {
	final Audio233845 owner;
	final AudioItem item;

	Audio233845TrackInfoCallback(Audio233845 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo1) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackinfo1 != null) {
			owner.trackInfoArtist = trackinfo1.artist;
			owner.trackInfoAlbum = trackinfo1.album;
			owner.trackInfoYear = trackinfo1.year;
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
