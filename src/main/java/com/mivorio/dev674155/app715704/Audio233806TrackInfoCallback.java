/*
 * When the track lookup finishes, removes dialog 3, stops the lookup, fills in the owner's track
 * fields and shows dialog 2. Title and description come from the item; artist, album and year come
 * from the info, or are blank when it is null.
 */
package com.mivorio.dev674155.app715704;

final class Audio233806TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;

	final Audio233806 owner;
	
	Audio233806TrackInfoCallback(Audio233806 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
