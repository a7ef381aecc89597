package com.mivorio.dev674155.app715704;

/**
 * Shows the song info dialog for the item, filled with the looked-up track info if there is any.
 */
final class Audio233826TrackInfoCallback implements TrackInfoListener {
	final Audio233826 owner;
	final AudioItem item;

	Audio233826TrackInfoCallback(Audio233826 aOwner, AudioItem aItem) {
		owner = aOwner;
		item = aItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		// populate track info screen
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;

		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result still shows the dialog. Artist, album and year are set to empty
			// strings so no values from an earlier track remain.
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
