/*
 * Load listener for one track's metadata fetch. A loaded result goes, with the item, to the
 * owner's showTrackInfo, and certain error codes store the failing filename on the owner.
 */
package com.mivorio.dev674155.app715704;

final class Audio233818TrackLoaderCallback implements MetadataFetchTask.LoadListener {

	final Audio233818 owner;
	final AudioItem item;

    Audio233818TrackLoaderCallback(Audio233818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String filename, int why) {
		// Only codes -3 and -1 record the filename; other codes are ignored.
		switch (why) {
		case -3:
		case -1:
			this.owner.lastBadHtml = filename;
			break;
		}
	}
}
