/*
 * Fetch listener bound to one AudioItem: a loaded track goes to the activity's showTrackInfo with
 * that item. Errors with key -1 or -3 store their description in lastBadHtml, and any other key is
 * ignored.
 */
package com.mivorio.dev674155.app715704;

final class Audio233814TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
	final Audio233814 outer;
	final AudioItem item;
	
	Audio233814TrackInfoLoadListener(Audio233814 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorDescription, int errorKey) {
		switch (errorKey) {
		case -3:
		case -1:
			outer.lastBadHtml = errorDescription;
			break;
		}
	}
}
