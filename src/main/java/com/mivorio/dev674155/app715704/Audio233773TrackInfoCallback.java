/*
 * Fills the track-info fields of Audio233773 from a looked-up TrackInfo, then closes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233773TrackInfoCallback implements TrackInfoListener {
	final Audio233773 audio;
	final AudioItem item;

	Audio233773TrackInfoCallback(Audio233773 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.infoTitle = item.title;
		// A null info leaves artist, album and year empty; title and URL still come from the
		// AudioItem.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoUrl = item.uri;
		audio.resetTrackInfoScroll();
		audio.infoDialogRequested = true;
		audio.showDialog(2);
	}
}
