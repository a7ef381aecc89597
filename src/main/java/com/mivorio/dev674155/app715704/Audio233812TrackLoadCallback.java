/*
 * Forwards a loaded result with its bound track to the owner's showTrackInfo; an error at most
 * stores its text in lastBadHtml.
 */
package com.mivorio.dev674155.app715704;

final class Audio233812TrackLoadCallback
implements MetadataFetchTask.LoadListener
{
    final Audio233812 activity;
    final AudioItem track;

    Audio233812TrackLoadCallback(Audio233812 activity, AudioItem audioitem)
    {
        this.activity = activity;
        track = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackinfo2)
    {
        activity.showTrackInfo(track, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the returned text in lastBadHtml; every other code is ignored.
        switch(i)
        {
        // The default case is listed first, but cases match by value, so -1 and -3 still reach the
        // assignment.
        default:
            return;

        case -1:
        case -3:
            activity.lastBadHtml = s;
            break;
        }
    }
}
