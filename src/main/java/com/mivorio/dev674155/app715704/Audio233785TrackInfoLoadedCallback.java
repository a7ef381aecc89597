/*
 * Handles loaded track info: it removes dialog 3, stops the lookup, copies the item's title and
 * description and the track's artist, album and year into audio, and shows dialog 2.
 */
package com.mivorio.dev674155.app715704;

    final class Audio233785TrackInfoLoadedCallback implements TrackInfoListener {

        final Audio233785 audio;
        final AudioItem item;

        Audio233785TrackInfoLoadedCallback(Audio233785 audio, AudioItem audioitem) {
            this.audio = audio;
            item = audioitem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackinfo)
        {
            audio.removeDialog(3);
            audio.stopTrackInfoLookup();
            audio.trackInfoTitle = this.item.title;
            // A null result sets artist, album and year to empty strings rather than keeping
            // values from an earlier lookup; the shoutcast field is emptied in both cases.
            if (trackinfo!=null) {
                audio.trackInfoArtist = trackinfo.artist;
                audio.trackInfoAlbum = trackinfo.album;
                audio.trackInfoYear = trackinfo.year;
            }
            else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";

            audio.trackInfoDescription = item.description;

            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
