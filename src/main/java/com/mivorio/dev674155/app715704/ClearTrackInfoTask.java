/*
 * Runnable that shows the song info dialog for a track without fetched details: title and
 * description come from the track, and artist, album, year and comment are blanked.
 */
package com.mivorio.dev674155.app715704;

final class ClearTrackInfoTask implements Runnable {

    final Audio233777 owner;
    final AudioItem track;

    ClearTrackInfoTask(final Audio233777 _owner,
    				   final AudioItem _track) {
        owner = _owner;
        track = _track;
    }

    @Override
    public final void run() {
    	// Remove the getting track info dialog
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        // Unlike the track-info callback, controls are refreshed here before showingSongInfo is
        // set true.
        owner.updateControls();
        owner.songTitle = track.title;
        owner.songArtist = "";
        owner.songAlbum = "";
        owner.songYear = "";
        owner.songComment = "";
        owner.songDescription = track.description;
        owner.formatSongInfo();
        owner.showingSongInfo = true;
        // Show the song info dialog
        owner.showDialog(2);
    }

}
