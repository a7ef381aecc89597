/*
 * Receives the loaded track info for an item and copies the item's title and description, plus the
 * info's artist, album and year, into Audio233805's track-info fields. It clears the pending fetch
 * state and resets the scroll before replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev674155.app715704;

final class Audio233805TrackInfoCallback implements TrackInfoListener {
    final Audio233805 audio;
    final AudioItem item;

    Audio233805TrackInfoCallback(Audio233805 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
