/*
 * Forwards a loaded track result to showTrackInfo for its item.
 */
package com.mivorio.dev674155.app715704;

final class Audio233773TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233773 audio;
	final AudioItem item;

	Audio233773TrackLoadCallback(Audio233773 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 fall through to store the message in metadataError; any other code
		// returns with no change.
		switch (code) {
		default:
			return;
		case -3:
		case -1:
		}
		audio.metadataError = message;
	}
}
