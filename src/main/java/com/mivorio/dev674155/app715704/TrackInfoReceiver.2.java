package com.mivorio.dev674155.app715704;

/**
 * Fills the track info fields from the result and opens dialog 2.
 */
final class TrackInfoReceiver implements TrackInfoListener {
	final Audio233814 outer;
	final AudioItem item;
	
	TrackInfoReceiver(Audio233814 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3); // progress dialog
		outer.resetTrackInfo();
		outer.trackInfoTitle	= item.title;
		// With no info, artist, album and year are blanked. Title and description always come from
		// the item.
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
		
		outer.updateTrackInfoText();
		// This flag is set before updateTrackInfoVisibility, so the visibility update sees it.
		outer.showingTrackInfo = true;
		outer.updateTrackInfoVisibility();
		outer.showDialog(2); // track info dialog
	}
}
