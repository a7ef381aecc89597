/*
 * Fills the activity's track-info fields for one AudioItem and opens dialog 2. It first dismisses
 * the progress dialog and clears the pending task and item. Title and description come from the
 * item, while artist, album and year come from the info, or are empty strings when it is null.
 * Scroll position resets to the top.
 */
package com.mivorio.dev674155.app715704;

final class Audio233814TrackInfoReceiver implements TrackInfoListener {
	final Audio233814 outer;
	final AudioItem item;
	
	Audio233814TrackInfoReceiver(Audio233814 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3); // progress dialog
		outer.metadataTask = null; outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle	= item.title;
		if (info != null)
		{
			outer.trackInfoArtist	= info.artist;
			outer.trackInfoAlbum	= info.album;
			outer.trackInfoYear		= info.year;
		}
		else {
			outer.trackInfoArtist	= "";
			outer.trackInfoAlbum	= "";
			outer.trackInfoYear		= "";
		}
		outer.trackInfoShoutcast	= "";
		outer.trackInfoDescription	= item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2); // track info dialog
	}
}
