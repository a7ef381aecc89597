package com.mivorio.dev674155.app715704;

final class ShowTrackInfoFallbackRunnable implements Runnable {

	final Audio233820 owner;
	final AudioItem item;

	ShowTrackInfoFallbackRunnable(final Audio233820 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike Audio233820TrackInfoCallback, this updates the controls before the fields are set, then
		// fills only the title and description.
		owner.updateTrackInfoControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoUrls();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
