/*
 * Listener for a MetadataFetchTask that passes each loaded result, together with its item, to
 * showTrackInfo.
 */
package com.mivorio.dev674155.app715704;

final class Audio233846TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233846 audio;
	final AudioItem item;
	
	Audio233846TrackLoadCallback(Audio233846 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
	
	@Override
	public final void onTrackLoaded(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the returned HTML in lastBadHtml; any other type is
		// ignored.
		switch (errorType) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
	
}
