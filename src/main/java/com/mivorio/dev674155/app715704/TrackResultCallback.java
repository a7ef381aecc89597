/*
 * Passes the outcome of a metadata fetch for one audio item back to the Audio233787 instance that
 * owns it.
 */
package com.mivorio.dev674155.app715704;

final class TrackResultCallback implements MetadataFetchTask.LoadListener
{
    TrackResultCallback(Audio233787 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        // Only error codes -3 and -1 store the returned HTML in owner.lastBadHtml; any other code
        // is ignored.
        switch(errorCode)
        {
        case -3:
        case -1:
            owner.lastBadHtml = badHtml;
            break;
        }
    }

    final Audio233787 owner;
    final AudioItem item;
}
