/*
 * Forwards metadata fetch results for one track to the activity, showing the track info on success
 * and, on error, keeping the HTML only for load states -3 and -1.
 */
package com.mivorio.dev674155.app715704;

final class Audio233796TrackLoadCallback implements

MetadataFetchTask.LoadListener {
	final Audio233796 activity;

	final AudioItem track;

	Audio233796TrackLoadCallback(Audio233796 activity,
			AudioItem track) {
		super();
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackLoaded(TrackResult trackInfo2) {
		activity.showShoutcastInfo(track, trackInfo2);
	}

	@Override
	public final void onError(String html, int loadState) {
		switch (loadState) {
		// only these states keep the reported text
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;

		default:
			break;
		}
	}

}
