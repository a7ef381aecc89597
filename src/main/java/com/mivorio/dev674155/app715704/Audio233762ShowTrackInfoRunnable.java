package com.mivorio.dev674155.app715704;

final class Audio233762ShowTrackInfoRunnable implements Runnable {

	final Audio233762 this$0;
	final AudioItem val$iitem;

	Audio233762ShowTrackInfoRunnable(Audio233762 audio233762, AudioItem audioitem) {
		this$0 = audio233762;
		val$iitem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.trackInfoTitle = val$iitem.title;
		// Only the item's title and description are shown; every other field is blanked.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$iitem.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
