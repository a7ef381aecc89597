/*
 * Shows track info built only from the item's title and description. It removes dialog 3, stops
 * any track info lookup, clears the artist, album, year and shoutcast fields on the owner, and
 * then shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

// Referenced classes of package com.mivorio.dev674155.app715704:
//            Audio233837, AudioItem

final class Audio233837ShowTrackInfoRunnable
    implements Runnable
{

    final Audio233837 owner;
    final AudioItem item;
    
    Audio233837ShowTrackInfoRunnable(Audio233837 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
