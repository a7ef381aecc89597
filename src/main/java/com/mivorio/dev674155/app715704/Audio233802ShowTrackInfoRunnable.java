/*
 * Runnable that fills the Audio233802 track fields from the AudioItem alone, leaving artist,
 * album, year and comment empty, then stops seek-bar updates and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233802ShowTrackInfoRunnable implements Runnable {

	final Audio233802	audio;
	
	final AudioItem		item;

	Audio233802ShowTrackInfoRunnable(Audio233802 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopUpdateMediaSeekBar();
		audio.setDuration();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackUrl = item.uri;
		audio.toggleCacheButtons();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}

}
