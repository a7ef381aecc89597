package com.mivorio.dev674155.app715704;

final class Audio233827ShowTrackInfoRunnable
	implements Runnable
{

	final AudioItem item;
	final Audio233827 this$0;

	Audio233827ShowTrackInfoRunnable(Audio233827 audio, AudioItem item)
	{
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
