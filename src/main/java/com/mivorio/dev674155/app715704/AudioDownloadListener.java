/*
 * Passes the result of a metadata fetch for one AudioItem to its Audio233784 owner: a loaded track
 * is shown, while error codes -3 and -1 store the error text in lastBadHtml.
 */
package com.mivorio.dev674155.app715704;

final class AudioDownloadListener implements MetadataFetchTask.LoadListener {
	final Audio233784 owner;
	final AudioItem item;

	AudioDownloadListener(Audio233784 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Any other error code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = error;
			break;
		}
	}

}
