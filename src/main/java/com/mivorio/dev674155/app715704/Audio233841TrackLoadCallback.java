/*
 * Listener bound to one item. A loaded result goes to the owner's showTrackInfo together with that
 * item, and some errors leave their message in lastBadHtml.
 */
package com.mivorio.dev674155.app715704;

final class Audio233841TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233841 owner;
	final AudioItem item;

	Audio233841TrackLoadCallback(Audio233841 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String message, int source) {
		// Only sources -3 and -1 keep the message. Other sources are ignored.
		switch (source) {
		case -3:
		case -1:
			// Each stored message replaces the previous one.
			owner.lastBadHtml = message;
			break;
		}
	}
}
