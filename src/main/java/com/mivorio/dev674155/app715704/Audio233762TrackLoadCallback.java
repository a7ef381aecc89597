/*
 * Hands a loaded track to the owner's showTrackInfo together with the item the callback was made
 * for. On error, the details text is kept in owner.lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev674155.app715704;

final class Audio233762TrackLoadCallback implements MetadataFetchTask.LoadListener {

	final Audio233762 owner;
	final AudioItem item;
	
	Audio233762TrackLoadCallback(Audio233762 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackResult track)
	{
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String details, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = details;
		}
	}
}
