/*
 * Listener that, once track info arrives, closes dialog 3, stops the lookup and shows dialog 2
 * with the item's title and description plus the artist, album and year from the TrackInfo.
 */
package com.mivorio.dev674155.app715704;

final class Audio233766TrackInfoCallback implements TrackInfoListener {
	final Audio233766 audio;
	final AudioItem item;
	Audio233766TrackInfoCallback(Audio233766 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoLookup();
		this.audio.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if(info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
