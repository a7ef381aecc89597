/*
 * Forwards a loaded TrackResult, together with its item, to Audio233802.updateTrackInfo.
 */
package com.mivorio.dev674155.app715704;

final class Audio233802TrackLoadCallback implements MetadataFetchTask.LoadListener {

	final Audio233802	audio;
	
	final AudioItem		item;
	
	Audio233802TrackLoadCallback(Audio233802 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		audio.updateTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int requestCode) {
		// Only request codes -3 and -1 store the message in errorMessage; any other code drops it.
		switch (requestCode) {
		case -3:
		case -1:
			audio.errorMessage = message;
			break;
		default:
			break;
		}
	}

}
