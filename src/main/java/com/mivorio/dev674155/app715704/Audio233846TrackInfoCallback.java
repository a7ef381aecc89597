/*
 * Listener that receives a track info lookup result and shows it in dialog 2, after removing
 * dialog 3 and stopping the lookup, using the item's own title and description.
 */
package com.mivorio.dev674155.app715704;

final class Audio233846TrackInfoCallback implements TrackInfoListener {
	final Audio233846 audio;
	final AudioItem item;
	
	Audio233846TrackInfoCallback(Audio233846 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead, leaving only the item's title and
		// description to show.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
