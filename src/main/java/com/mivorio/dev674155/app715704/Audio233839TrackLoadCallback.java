/*
 * Forwards a fetched track result, together with its item, to the host's showTrackInfo.
 */
package com.mivorio.dev674155.app715704;

final class Audio233839TrackLoadCallback
        implements MetadataFetchTask.LoadListener
{
    final AudioItem item;
    final Audio233839 host;

    Audio233839TrackLoadCallback(Audio233839 host, AudioItem audioItem)
    {
        super();
        this.host = host;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackresult)
    {
        host.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message on the host as lastBadHtml; any other code is
        // ignored.
        switch (i)
        {
            case -3:
            case -1:
                host.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
