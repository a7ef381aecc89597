/*
 * Passes metadata-fetch results for one AudioItem to the Audio233844 activity: a loaded track goes
 * to showTrackInfo, and an error with code -1 or -3 stores its message in lastBadHtml.
 */
package com.mivorio.dev674155.app715704;

final class ItemLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233844 activity;
	final AudioItem item;

	ItemLoadCallback(final Audio233844 owner, final AudioItem itemToUse) {
		activity = owner;
		item = itemToUse;
	}

	@Override
	public final void onTrackLoaded(final TrackResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String message, final int code) {
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
