/*
 * Reads a track's tags on AsyncTask's background thread from the first AssetFileDescriptor and
 * returns a TrackInfo. A null descriptor or any runtime failure yields TrackInfo.empty() instead.
 * onPostExecute then hands the result to the listener on the main thread unless the task was
 * cancelled, and onCancelled drops the listener.
 */
package com.mivorio.dev674155.app715704;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements TrackInfoTask {
    public MetadataTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... fds) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo trackInfo;

        // Only the first descriptor is read; a null one skips the retriever's data source
        // entirely.
        if (fds[0] != null) {
            try {
                final AssetFileDescriptor fileDesc = fds[0];
                // The offset and length limit reading to the asset's own bytes within a descriptor
                // that can span a larger file.
                retriever.setDataSource(fileDesc.getFileDescriptor(),
                        fileDesc.getStartOffset(), fileDesc.getLength());
                // Artist falls back to album artist when the artist key is null; other missing
                // keys reach the builder as null.
                trackInfo = new TrackInfo.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
                trackInfo = TrackInfo.empty();
            } catch (final RuntimeException e) {
                e.printStackTrace();
                trackInfo = TrackInfo.empty();
            } finally {
                // Sits in finally, so the retriever is released on success and on failure alike.
                try {
                    retriever.release();
                } catch (final IOException e) {
                    // Since API 29 release() declares IOException; there is nothing left to free.
                    e.printStackTrace();
                }
            }
        } else {
            trackInfo = TrackInfo.empty();
        }

        return trackInfo;
    }

    @Override
    protected void onCancelled() {
        // Clearing the listener here keeps a cancelled task from delivering or holding it.
        listener = null;
    }

    @Override
    protected void onPostExecute(final TrackInfo result) {
        // Delivery needs both an uncancelled task and a listener that is still set.
        if (!isCancelled() && (listener != null)) {
            listener.onTrackInfoLoaded(result);
        }
    }

    /**
     * Listener notified with the extracted metadata.
     */
    private TrackInfoListener listener;
}
