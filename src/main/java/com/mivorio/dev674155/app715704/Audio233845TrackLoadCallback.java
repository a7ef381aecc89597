/*
 * Passes a loaded result and its item on to the owner's showTrackInfo; errors only record the
 * message for codes -1 and -3.
 */
package com.mivorio.dev674155.app715704;

final class Audio233845TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233845 owner;
	final AudioItem item;

	Audio233845TrackLoadCallback(Audio233845 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackResult trackinfo2) {
		owner.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		// Any other error code leaves lastBadHtml unchanged.
		switch (i) {
			case -1:
				owner.lastBadHtml = s;
				break;
			case -3:
				owner.lastBadHtml = s;
				break;
		}
	}
}
