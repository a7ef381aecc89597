package com.mivorio.dev674155.app715704;

/**
 * Shows the same dialog as Audio233787TrackInfoCallback with only the item's title and
 * description. It ends the lookup before setting the fields.
 */
final class TrackInfoFallbackRunnable
    implements Runnable
{
    TrackInfoFallbackRunnable(Audio233787 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio233787 owner;
    final AudioItem item;
}
