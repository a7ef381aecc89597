package com.mivorio.dev674155.app715704;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio233844 activity;
	final AudioItem item;

	TrackInfoReadyListener(final Audio233844 owner, final AudioItem itemToUse) {
		activity = owner;
		item = itemToUse;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo trackInfo) {
		// The fields must be set before updateTrackInfoViews() so that the views show the new
		// values.
		activity.removeDialog(3);
		activity.stopRefreshSpinner();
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
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoControls();
		activity.showDialog(2);
	}

}
