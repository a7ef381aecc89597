/*
 * Passes a MetadataFetchTask outcome for one AudioItem to the owning Audio233838: a loaded track
 * goes to owner.showTrackInfo along with the item.
 */
package com.mivorio.dev674155.app715704;

final class Audio233838TrackLoadCallback implements MetadataFetchTask.LoadListener
{
    final Audio233838 owner;
    final AudioItem item;

    Audio233838TrackLoadCallback(Audio233838 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult)
    {
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String msg, int msgType)
    {
        // only message types -3 and -1 are kept
        switch (msgType)
        {
            case -3:
            case -1:
                owner.lastBadHtml = msg;
                break;
            // Messages of any other type are dropped, and lastBadHtml keeps its previous value.
            default:
                break;
        }
    }
}
