package com.mivorio.dev674155.app715704;

final class Audio233762TrackInfoCallback implements TrackInfoListener {

	final Audio233762 this$0;
	final AudioItem val$iitem;

	Audio233762TrackInfoCallback(Audio233762 audio233762, AudioItem audioitem) {
		this$0 = audio233762;
		val$iitem = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.trackInfoTitle = val$iitem.title;
		// When trackInfo is null, artist, album and year are set to empty strings instead of
		// keeping old values.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$iitem.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
