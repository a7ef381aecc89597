/*
 * Passes metadata results to the owner. A loaded track goes to showTrackInfo along with its item.
 * An error with code -3 or -1 stores its HTML in lastErrorHtml, and other codes are ignored.
 */
package com.mivorio.dev674155.app715704;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadListener {

    final Audio233843 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio233843 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;

    }

    @Override
    public final void onTrackLoaded(TrackResult info) {

        owner.showTrackInfo(item, info);

    }

    @Override
    public final void onError(String html, int errcode) {

        switch (errcode) {
            case -3:
            case -1:
            owner.lastErrorHtml = html;
        }

    }

}
