/*
 * Passes a fetched TrackResult and its AudioItem to Audio233766.showTrackInfo.
 */
package com.mivorio.dev674155.app715704;

final class Audio233766TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233766 audio;
	final AudioItem item;
	Audio233766TrackLoadCallback(Audio233766 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		switch(errorCode) {
			case -3:
			case -1:
			audio.lastBadHtml = html;
			default:
		}
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		this.audio.showTrackInfo(this.item, result);
	}
}
