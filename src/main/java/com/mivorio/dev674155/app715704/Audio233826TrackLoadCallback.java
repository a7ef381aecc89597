package com.mivorio.dev674155.app715704;

/**
 * Callback used to process any load result
 */
final class Audio233826TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233826 owner;
	final AudioItem item;

	Audio233826TrackLoadCallback(Audio233826 aOwner, AudioItem aItem) {
		owner = aOwner;
		item = aItem;
	}
	
	@Override
	public final void onTrackLoaded(TrackResult aResult) {
		owner.showTrackInfo(item, aResult);
	}

	@Override
	public final void onError(String aRawHtml, int aErrorCode) {
		// for these error codes the raw HTML is kept by the owner
		switch (aErrorCode) {
		case -3: // fall through
		case -1:
			// Any other code leaves lastBadHtml unchanged, so it keeps the HTML from the last -1
			// or -3 error.
			owner.lastBadHtml = aRawHtml;
			break;
		}
	}
}
