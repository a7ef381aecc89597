package com.mivorio.dev674155.app715704;

/**
 * A track loader callback that passes the loaded track result for an audio
 * item to its owner.
 * 
 */
final class Audio233820TrackLoaderCallback implements MetadataFetchTask.LoadListener {

	final Audio233820 owner;
	final AudioItem item;

	Audio233820TrackLoaderCallback(final Audio233820 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackResult tr) {
		owner.handleTrackResult(item, tr);
	}

	@Override
	public final void onError(final String errorHtml, final int responseCode) {
		// Only codes -3 and -1 store the error HTML on the owner; all other codes are ignored.
		switch (responseCode) {
		case -3:
		case -1:
			// Save error message for the UI
			owner.lastBad7Html = errorHtml;
			break;
		default:
			break;
		}
	}

}
