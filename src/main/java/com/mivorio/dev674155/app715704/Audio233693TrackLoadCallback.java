/*
 * Sends a loaded track result to the parent's showTrackInfo along with the item given at
 * construction; for error codes -3 and -1 it keeps the response HTML in parent.lastBadHtml, and it
 * ignores other codes.
 */
package com.mivorio.dev674155.app715704;

final class Audio233693TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233693 parent;
	final AudioItem item;
	Audio233693TrackLoadCallback(Audio233693 a, AudioItem item) {
		this.parent = a;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult newTrackResult) {
		parent.showTrackInfo(item, newTrackResult);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Keep the response body for these result codes
		switch (error) {
		case -3:
		case -1:
			parent.lastBadHtml = html;
			break;
		}
	}
}
