/*
 * Opens the track-info dialog for an item when there is no lookup result. run ends the lookup with
 * removeDialog(3) and stopTrackInfoLookup, fills the owner's trackInfo fields, resets the scroll
 * and sets showingTrackInfo. It calls showDialog(2) last, so the dialog is prepared from this
 * item's values.
 */
package com.mivorio.dev674155.app715704;

    final class Audio233785ShowTrackInfoTask implements Runnable {
        final Audio233785 audio;
        final AudioItem item;

        Audio233785ShowTrackInfoTask(Audio233785 audio, AudioItem audioitem) {
            super();
            this.audio = audio;
            item = audioitem;
        }

        /**
         * Shows track info with only the item's title and description; artist, album, year and
         * shoutcast are always blank.
         */
        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.stopTrackInfoLookup();
            audio.trackInfoTitle = item.title;
            // Blanking these fields keeps values from an earlier track out of them.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
