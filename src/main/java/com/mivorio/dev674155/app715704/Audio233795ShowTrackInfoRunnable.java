/*
 * Runnable that shows the track info dialog for one item without any looked-up tags. It removes
 * dialog 3 and ends the activity's lookup, then sets the fields from the item captured at
 * construction and opens dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233795ShowTrackInfoRunnable implements Runnable {
    final Audio233795 activity;
    final com.mivorio.dev674155.app715704.AudioItem item;
    Audio233795ShowTrackInfoRunnable(Audio233795 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

        @Override
        public final void run()
        {
            // This fills dialog 2 with only the item's title and description. Every fetched field
            // is blank.
            activity.removeDialog(3);
            activity.stopTrackInfoLookup();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // The scroll is reset and showingTrackInfo is set before showDialog(2), so both are in
            // place when the dialog opens.
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
}
