/*
 * A TrackInfoListener that does the same update as the show-track-info runnable, but takes artist,
 * album and year from the delivered TrackInfo. When it is null it uses empty strings, and the
 * shoutcast field is always cleared.
 */
package com.mivorio.dev674155.app715704;

final class Audio233851TrackInfoCallback implements TrackInfoListener {
	final Audio233851			owner;
	final AudioItem			item;

	Audio233851TrackInfoCallback(Audio233851 owner, AudioItem audioitem) {
		this.owner   = owner;
		item    = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
			
		if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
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
