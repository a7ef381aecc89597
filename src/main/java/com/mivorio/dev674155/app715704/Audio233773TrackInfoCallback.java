package com.mivorio.dev674155.app715704;

final class Audio233773TrackInfoCallback implements TrackInfoListener {
	final Audio233773 audio;
	final AudioItem item;

	Audio233773TrackInfoCallback(Audio233773 paramAudio233773, AudioItem paramAudioItem) {
		audio = paramAudio233773;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed, and dialog 2 is shown only after every info field is filled.
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.infoTitle = item.title;
		if (paramTrackInfo != null) {
			audio.infoArtist = paramTrackInfo.artist;
			audio.infoAlbum = paramTrackInfo.album;
			audio.infoYear = paramTrackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoUrl = item.uri;
		audio.resetTrackInfoScroll();
		// The flag is set before showDialog is called.
		audio.infoDialogRequested = true;
		audio.showDialog(2);
	}
}
