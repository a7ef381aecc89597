package com.mivorio.dev674155.app715704;

/**
 * Holds the item the request was made for, because the callbacks deliver only the track info or an
 * error.
 */
final class Audio233801TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233801 this$0;
	final AudioItem val$item;

	Audio233801TrackLoadCallback(Audio233801 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html in lastBadHtml; all other codes are ignored.
		switch (code) {
		default:
			break;
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
		}
	}
}
