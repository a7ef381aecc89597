/*
 * When a track-info lookup for one AudioItem finishes, removes dialog 3, stops the lookup, fills
 * the owner's track-info fields and opens dialog 2. Title and description come from the item, and
 * artist, album and year come from the result, or are empty strings when it is null.
 */
package com.mivorio.dev674155.app715704;

final class AudioInfoListener implements TrackInfoListener {
	final Audio233784 owner;
	final AudioItem item;

	AudioInfoListener(Audio233784 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
