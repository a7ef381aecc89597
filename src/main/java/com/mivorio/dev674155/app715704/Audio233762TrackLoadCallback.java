package com.mivorio.dev674155.app715704;

final class Audio233762TrackLoadCallback implements MetadataFetchTask.LoadListener {

	final Audio233762 this$0;
	final AudioItem val$iitem;
	
	Audio233762TrackLoadCallback(Audio233762 audio233762, AudioItem audioitem) {
		this$0 = audio233762;
		val$iitem = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 track)
	{
		this$0.showTrackInfo(val$iitem, track);
	}

	@Override
	public final void onError(String details, int errorCode) {
		// Only error codes -3 and -1 keep the details; all other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = details;
		}
	}
}
