/*
 * Runnable that shows an item's title and description with artist, album, year and shoutcast
 * fields blanked: it removes dialog 3, stops any lookup, fills Audio233846's track info fields and
 * shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233846ShowTrackInfoRunnable implements Runnable {
	final Audio233846 audio;
	final AudioItem item;
	
	Audio233846ShowTrackInfoRunnable(Audio233846 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
	
	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
