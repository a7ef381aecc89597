package com.mivorio.dev674155.app715704;

final class Audio233845ShowTrackInfoRunnable implements Runnable {
	final Audio233845 this$0;
	final AudioItem val$a;

	Audio233845ShowTrackInfoRunnable(Audio233845 audio, AudioItem audioitem) {
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
