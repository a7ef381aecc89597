/*
 * Listener that copies the item's title and URI, plus the artist, album and year from TrackInfo,
 * into Audio233802, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233802TrackInfoCallback implements TrackInfoListener {

	final Audio233802	audio;
	
	final AudioItem		item;
	
	Audio233802TrackInfoCallback(Audio233802 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopUpdateMediaSeekBar();
		audio.trackTitle = item.title;
		// A null TrackInfo still shows the dialog, with the three fields empty.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.uri;
		audio.toggleCacheButtons();
		audio.trackInfoShown = true;
		audio.setDuration();
		audio.showDialog(2);
	}

}
