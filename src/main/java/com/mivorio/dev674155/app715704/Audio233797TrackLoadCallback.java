/*
 * Loader listener bound to one item. Each loaded result goes, with that item, to the owner's
 * showTrackInfo. onError may keep the error text in the owner's lastBadHtml.
 */
package com.mivorio.dev674155.app715704;

final class Audio233797TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233797 owner;
	final AudioItem item;

	Audio233797TrackLoadCallback(final Audio233797 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String err, int code) {
		// Only codes -3 and -1 keep the error text. Other codes are dropped.
		switch (code) {
			case -3:
			case -1: {
				owner.lastBadHtml = err;
				break;
			}
			default:
				break;
		}
	}
}
