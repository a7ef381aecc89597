package com.mivorio.dev674155.app715704;

final class Audio233845TrackInfoCallback implements TrackInfoListener {
	final Audio233845 this$0;
	final AudioItem val$a;

	Audio233845TrackInfoCallback(Audio233845 audio, AudioItem audioitem) {
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo1) {
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.trackInfoTitle = val$a.title;
		// A null result still shows the track info. The item's title and description are kept, and
		// artist, album and year are left empty.
		if (trackinfo1 != null) {
			this$0.trackInfoArtist = trackinfo1.artist;
			this$0.trackInfoAlbum = trackinfo1.album;
			this$0.trackInfoYear = trackinfo1.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
