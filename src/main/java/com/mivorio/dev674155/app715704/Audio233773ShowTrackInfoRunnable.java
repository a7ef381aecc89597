package com.mivorio.dev674155.app715704;

final class Audio233773ShowTrackInfoRunnable implements Runnable {
	final Audio233773 audio;
	final AudioItem item;

	Audio233773ShowTrackInfoRunnable(Audio233773 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This does the same as the track-info callback given null info, except that the lookup is
		// ended before the fields are set.
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoUrl = item.uri;
		audio.resetTrackInfoScroll();
		audio.infoDialogRequested = true;
		audio.showDialog(2);
	}
}
