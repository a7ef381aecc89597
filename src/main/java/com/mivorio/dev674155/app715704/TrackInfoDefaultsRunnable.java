/*
 * Opens the track-info dialog for one AudioItem without fetched metadata, doing the same as the
 * info receiver given null info: it clears the pending task and item, empties artist, album, year
 * and shoutcast, takes title and description from the item, and resets the scroll position.
 */
package com.mivorio.dev674155.app715704;

final class TrackInfoDefaultsRunnable implements Runnable {
	final Audio233814 outer;
	final AudioItem item;
	
	TrackInfoDefaultsRunnable(Audio233814 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); // progress dialog
		outer.metadataTask = null; outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle	= item.title;
		outer.trackInfoArtist	= "";
		outer.trackInfoAlbum	= "";
		outer.trackInfoYear		= "";
		outer.trackInfoShoutcast	= "";
		outer.trackInfoDescription	= item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2); // track info dialog
	}
}
