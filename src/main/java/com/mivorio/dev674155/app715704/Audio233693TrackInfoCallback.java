/*
 * Receives a tag lookup result for one captured item and opens track info dialog 2 for it. Dialog
 * 3 is removed and the lookup marked ended first. Then title and description come from the item,
 * artist, album and year from info, and the shoutcast field is always blanked.
 */
package com.mivorio.dev674155.app715704;

final class Audio233693TrackInfoCallback implements TrackInfoListener {
	final Audio233693 parent;
	final AudioItem item;
	Audio233693TrackInfoCallback(Audio233693 a, AudioItem item) {
		this.parent = a;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		parent.removeDialog(3);
		parent.stopTrackInfoLookup();
		parent.trackInfoTitle = item.title;
		// Null info blanks artist, album and year so values from an earlier track do not remain.
		if (info != null) {
			parent.trackInfoArtist = info.artist;
			parent.trackInfoAlbum = info.album;
			parent.trackInfoYear = info.year;
		} else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.resetTrackInfoScroll();
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
}
