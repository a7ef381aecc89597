/*
 * Tag lookup listener for one item. It copies the result into the activity's track info fields and
 * opens dialog 2, with the captured item supplying the title and description.
 */
package com.mivorio.dev674155.app715704;

final class Audio233796TrackInfoCallback implements
		TrackInfoListener {
	final Audio233796 activity;

	final AudioItem track;

	Audio233796TrackInfoCallback(Audio233796 activity,
			AudioItem track) {
		super();
		this.activity = activity;
		this.track = track;
	}

	/**
	 * Every field is overwritten, so nothing from an earlier track remains. A null result leaves
	 * artist, album and year empty.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is closed and infoTask cleared before any field is written.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = track.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// A tag result carries no stream status, so the shoutcast section is always blanked here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// pendingInfoItem is cleared only after all fields are set, just before the dialog opens.
		activity.pendingInfoItem = null;
		activity.showDialog(2);
	}
}
