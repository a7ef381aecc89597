/*
 * Passes a loaded track result and its item to the owner's showTrackInfo; errors are filtered by
 * code.
 */
package com.mivorio.dev674155.app715704;

final class Audio233792TrackLoadCallback implements MetadataFetchTask.LoadListener {

	private final Audio233792 owner;
	private final AudioItem item;
	
	Audio233792TrackLoadCallback(Audio233792 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult trackResult) {
		this.owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
			break;
		}
	}

}
