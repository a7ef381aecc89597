/*
 * When a track info lookup finishes, fills the owner's fields and shows dialog 2, in the same
 * steps as the runnable that shows item-only info.
 */
package com.mivorio.dev674155.app715704;

// Referenced classes of package com.mivorio.dev674155.app715704:
//            Audio233837, AudioItem, TrackInfoListener, TrackInfo

final class Audio233837TrackInfoCallback
    implements TrackInfoListener
{

    final Audio233837 owner;
    final AudioItem item;
    
    Audio233837TrackInfoCallback(Audio233837 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty, so the dialog still opens with the
        // item's title and description.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
