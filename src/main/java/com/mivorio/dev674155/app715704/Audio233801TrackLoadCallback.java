/*
 * Passes a loaded track result to the owner's showTrackInfo for the stored item. On error, it
 * keeps the HTML only for codes -1 and -3 and ignores every other code.
 */
package com.mivorio.dev674155.app715704;

final class Audio233801TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233801 owner;
	final AudioItem item;

	Audio233801TrackLoadCallback(Audio233801 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		default:
			break;
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
		}
	}
}
