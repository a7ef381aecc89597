/*
 * Load listener tied to one item: a loaded result is passed with that item to the owner's
 * showTrackInfoDialog, and an error at most stores its message in lastErrorHtml.
 */
package com.mivorio.dev674155.app715704;

final class Audio233806TrackLoadCallback implements MetadataFetchTask.LoadListener {

	final AudioItem item;

	final Audio233806 owner;
	
	Audio233806TrackLoadCallback(Audio233806 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastErrorHtml = message;
		}
	}
}
