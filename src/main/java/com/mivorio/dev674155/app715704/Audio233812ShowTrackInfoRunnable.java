/*
 * Runnable that fills the activity's track-info fields from the item alone, with its title and
 * description and with artist, album, year and shoutcast left blank, then shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233812ShowTrackInfoRunnable
implements Runnable
{
    final Audio233812 activity;
    final AudioItem track;

    Audio233812ShowTrackInfoRunnable(Audio233812 activity, AudioItem audioitem)
    {
        this.activity = activity;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Drops the pending task and item before the dialog opens.
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        // Each track starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
