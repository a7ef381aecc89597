/*
 * Passes a loaded track result with its item to owner.showTrackInfoDialog, and stores the message
 * of some load errors on the owner.
 */
package com.mivorio.dev674155.app715704;

// Referenced classes of package com.mivorio.dev674155.app715704:
//            Audio233837, AudioItem, MetadataFetchTask, TrackResult

final class Audio233837TrackLoadCallback
    implements MetadataFetchTask.LoadListener
{

    final Audio233837 owner;
    final AudioItem item;
    
    Audio233837TrackLoadCallback(Audio233837 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message in lastBad7Html; other codes are ignored, and no
        // error code opens a dialog.
        switch(code)
        {
        case -3:
        case -1:
            owner.lastBad7Html = message;
            break;

        default:
            break;
        }
    }

    @Override
    public final void onTrackLoaded(TrackResult trackresult)
    {
        owner.showTrackInfoDialog(item, trackresult);
    }
}
