/*
 * Listener that, when track info arrives, fills the activity's track-info fields and shows dialog
 * 2. Title and description always come from the item, while artist, album and year come from the
 * loaded info.
 */
package com.mivorio.dev674155.app715704;

final class Audio233812TrackInfoCallback
implements TrackInfoListener
{
    final Audio233812 activity;
    final AudioItem track;

    Audio233812TrackInfoCallback(Audio233812 activity, AudioItem audioitem)
    {
        this.activity = activity;
        track = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = track.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left null.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
