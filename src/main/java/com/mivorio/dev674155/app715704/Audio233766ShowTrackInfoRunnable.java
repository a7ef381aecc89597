/*
 * Runnable that shows track info built only from an AudioItem's title and description, leaving
 * artist, album, year and the Shoutcast field empty.
 */
package com.mivorio.dev674155.app715704;

final class Audio233766ShowTrackInfoRunnable implements Runnable {
	final Audio233766 audio;
	final AudioItem item;
	Audio233766ShowTrackInfoRunnable(Audio233766 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Every field is set and the scroll reset before showDialog(2), so the new values are in
		// place when dialog 2 opens.
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoLookup();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
