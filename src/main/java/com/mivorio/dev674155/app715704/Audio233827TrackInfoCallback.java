package com.mivorio.dev674155.app715704;

final class Audio233827TrackInfoCallback
	implements com.mivorio.dev674155.app715704.TrackInfoListener
{

	final AudioItem item;
	final Audio233827 this$0;

	Audio233827TrackInfoCallback(Audio233827 audio, AudioItem item)
	{
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are never
		// shown.
		if (trackInfo == null)
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		} else
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackInfoItem = null;
		this$0.showDialog(2);
	}
}
