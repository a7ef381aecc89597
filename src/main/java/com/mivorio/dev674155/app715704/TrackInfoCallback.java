package com.mivorio.dev674155.app715704;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio233693 parent;
	final AudioItem item;
	TrackInfoCallback(Audio233693 a, AudioItem item) {
		this.parent = a;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		parent.removeDialog(3);
		parent.clearTrackInfo();
		parent.trackInfoTitle = item.title;
		// Null info blanks artist, album and year so values from an earlier track do not remain.
		if (info != null) {
			parent.trackInfoArtist = info.artist;
			parent.trackInfoAlbum = info.album;
			parent.trackInfoYear = info.year;
		} else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.refreshTrackInfoFields();
		// showingTrackInfo is set before hideTrackInfo runs.
		parent.showingTrackInfo = true;
		parent.hideTrackInfo();
		parent.showDialog(2);
	}
}
