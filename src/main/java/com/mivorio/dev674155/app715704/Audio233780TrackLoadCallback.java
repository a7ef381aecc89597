/*
 * Passes a finished metadata fetch for one item to the owner's track info dialog; for error types
 * -1 and -3 it keeps the message in lastBadHtml and ignores other types.
 */
package com.mivorio.dev674155.app715704;

final class Audio233780TrackLoadCallback implements MetadataFetchTask.LoadListener {

	final Audio233780 owner;
	final AudioItem item;

	Audio233780TrackLoadCallback(Audio233780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackLoaded(TrackResult result) {
		owner.showTrackInfoDialog(item, result);
	}
	@Override
	public final void onError(String errorMessage, int errorType) {
		switch (errorType) {
		case -1:
		case -3: {
			owner.lastBadHtml = errorMessage;
			}
		}
	}

}
