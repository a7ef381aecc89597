package com.mivorio.dev674155.app715704;

final class Audio233806$18 implements Runnable {

	final AudioItem val$item;

	final Audio233806 owner;
	
	Audio233806$18(Audio233806 activity, AudioItem item) {
		owner = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio233806.access$5100(owner);
		Audio233806.access$5300(owner);
		owner.trackTitle = val$item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = val$item.description;
		Audio233806.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
