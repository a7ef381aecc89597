/*
 * For one item, removes dialog 3, clears the loader task, fills the owner's track info fields and
 * opens dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233818TrackInfoCallback implements TrackInfoListener {
		
	final Audio233818 owner;
	final AudioItem item;

	Audio233818TrackInfoCallback(Audio233818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoLoaderTask = null;
		this.owner.trackInfoTitle = this.item.title;
		
		// A null result blanks artist, album and year rather than keeping an earlier track's
		// values.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {			
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
        // The pending item is cleared just before dialog 2 opens.
        this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);	
	}
}
