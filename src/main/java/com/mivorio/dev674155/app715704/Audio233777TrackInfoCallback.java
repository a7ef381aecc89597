/*
 * Copies a finished track-info lookup into the owner's song fields and opens the song info dialog;
 * title and description always come from the track.
 */
package com.mivorio.dev674155.app715704;

final class Audio233777TrackInfoCallback implements TrackInfoListener {

    final Audio233777 owner;
    final AudioItem track;

    Audio233777TrackInfoCallback(final Audio233777 _owner,
    				  final AudioItem _track) {
        owner = _owner;
        track = _track;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        // Remove the getting track info dialog
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.songTitle = track.title;
        // With null info, artist, album and year are set to empty strings rather than left at
        // their old values.
        if (info != null) {
            owner.songArtist = info.artist;
            owner.songAlbum = info.album;
            owner.songYear = info.year;
        }
        else {
	        owner.songArtist = "";
	        owner.songAlbum = "";
	        owner.songYear = "";
        }
        owner.songComment = "";
        owner.songDescription = track.description;
        // formatSongInfo runs only after every song field is assigned, and updateControls only
        // after showingSongInfo is set true.
        owner.formatSongInfo();
        owner.showingSongInfo = true;
        owner.updateControls();
        // Show the song info dialog
        owner.showDialog(2);
    }

}
