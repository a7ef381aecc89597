/*
 * Copies loaded track info into the owner's fields, taking title and description from the item
 * itself, then clears the pending task and item and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233792TrackInfoCallback implements TrackInfoListener {

	private final Audio233792 owner;
	private final AudioItem item;
	
	Audio233792TrackInfoCallback(Audio233792 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result blanks artist, album and year so older values are not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}

}
