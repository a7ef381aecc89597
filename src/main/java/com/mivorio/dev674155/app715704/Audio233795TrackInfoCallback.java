/*
 * Receives a track-info lookup result for one item. It closes the activity's dialog 3, stops the
 * lookup, copies the item's title and description and the result's artist, album and year into the
 * activity, then shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233795TrackInfoCallback implements TrackInfoListener {
    final Audio233795 activity;
    final com.mivorio.dev674155.app715704.AudioItem item;
    Audio233795TrackInfoCallback(Audio233795 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    	@Override
    	public final void onTrackInfoLoaded(TrackInfo trackInfo)
    	{
            activity.removeDialog(3);
            activity.stopTrackInfoLookup();
            activity.trackInfoTitle = item.title;
            // A null result sets artist, album and year to empty strings, so values from a
            // previous track are not shown.
            if (trackInfo != null)
            {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
    	}
}
