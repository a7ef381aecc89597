package com.mivorio.dev674155.app715704;

final class Audio233773TrackLoadCallback implements MetadataFetchTask.LoadListener {
	final Audio233773 audio;
	final AudioItem item;

	Audio233773TrackLoadCallback(Audio233773 paramAudio233773, AudioItem paramAudioItem) {
		audio = paramAudio233773;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackLoaded(TrackResult paramTrackResult) {
		// The loaded metadata is passed on together with the item it was requested for.
		audio.showTrackInfo(item, paramTrackResult);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 store the message as metadataError; all other codes are ignored.
		switch (paramInt) {
		default:
			return;
		case -3:
		case -1:
		}
		audio.metadataError = paramString;
	}
}
