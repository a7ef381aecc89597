/*
 * Handles a track-info result by filling the owner's fields, with title and description from the
 * item and artist, album and year from the result. It then clears the pending task and item,
 * resets scrolling and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233797TrackInfoCallback implements TrackInfoListener {
	final Audio233797 owner;
	final AudioItem item;

	Audio233797TrackInfoCallback(final Audio233797 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.pendingTrackTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with those fields blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
