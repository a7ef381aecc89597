package com.mivorio.dev674155.app715704;

final class Audio233845TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233845 this$0;
	final AudioItem val$a;

	Audio233845TrackLoadCallback(Audio233845 audio, AudioItem audioitem) {
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackinfo2) {
		this$0.showTrackInfo(val$a, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 store the text in lastBadHtml. Any other code is ignored.
		switch (i) {
			case -1:
				this$0.lastBadHtml = s;
				break;
			case -3:
				this$0.lastBadHtml = s;
				break;
		}
	}
}
