/*
 * Shows track info built only from the item's own title and description. It clears the pending
 * task and item, blanks the artist, album, year and shoutcast fields, resets the scroll position,
 * then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233805ShowTrackInfoRunnable implements Runnable {
    final Audio233805 audio;
    final AudioItem item;

    Audio233805ShowTrackInfoRunnable(Audio233805 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
