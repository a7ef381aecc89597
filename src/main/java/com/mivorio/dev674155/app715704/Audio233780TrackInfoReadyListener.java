/*
 * Takes looked-up track info for one item, removes dialog 3, stops the lookup, fills the owner's
 * track info fields and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233780TrackInfoReadyListener implements TrackInfoListener {

	final Audio233780 owner;
	final AudioItem item;

	Audio233780TrackInfoReadyListener(Audio233780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// 3: loading dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// Artist, album and year come from info, or become empty strings when info is null; title
		// and description always come from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
