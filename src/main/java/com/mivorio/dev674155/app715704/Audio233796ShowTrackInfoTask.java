/*
 * Runnable that opens dialog 2 for one item without looked-up tags. It closes dialog 3, clears the
 * activity's pending lookup references, copies the item's title and description and blanks every
 * other field.
 */
package com.mivorio.dev674155.app715704;

final class Audio233796ShowTrackInfoTask implements Runnable {
	final Audio233796 activity;

	final AudioItem track;

	Audio233796ShowTrackInfoTask(Audio233796 activity, AudioItem track) {
		super();
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingInfoItem = null;
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		// The stored scroll offset goes back to 0 for the new item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
