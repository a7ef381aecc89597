/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage
 * (downloading, progress, error, cancelled, downloaded) as broadcasts. onHandleIntent reads the
 * request extras and calls downloadFile. downloadFile resolves the destination, holds a Wi-Fi
 * lock, and streams through HttpDownloadHelper with a ProgressReporter. Cancel intents are handled
 * in onStartCommand on the main thread, which sets the cancelled flags that the worker and the
 * reporter read. currentUrl, cancelled and progressListener are the state shared between those two
 * threads.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // Action names
    private static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.FileDownloader.action.CANCEL";

    // Broadcast action prefix
    private static final String BROADCAST_CATEGORY = "com.mivorio.dev674155.app715704.FileDownloader.broadcast.";

    // Broadcast action names
    private static final String BROADCAST_CANCELLED = BROADCAST_CATEGORY+"CANCELLED";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_CATEGORY+"DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_CATEGORY+"DOWNLOADING";
    private static final String BROADCAST_ERROR = BROADCAST_CATEGORY+"ERROR";
    private static final String BROADCAST_PROGRESS = BROADCAST_CATEGORY+"PROGRESS";

    // Extra names
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev674155.app715704.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev674155.app715704.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev674155.app715704.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev674155.app715704.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev674155.app715704.extra.PROGRESS_BYTES";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev674155.app715704.extra.TO_PATH";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev674155.app715704.extra.TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev674155.app715704.extra.UNACCEPTABLE_MIME_TYPES";

    // True once a cancel action was received or the service is being destroyed
    private volatile boolean cancelled;

    /**
     * Written by the worker and read by onStartCommand on the main thread to match cancel
     * requests, hence volatile.
     */
    private volatile String currentUrl;
    
    /**
     * Holds the reporter of the latest download, so cancel handling can flag the transfer that is
     * running.
     */
    ProgressReporter progressListener;

    // Progress listener implementation
    private final class ProgressReporter implements HttpDownloadHelper.ProgressListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Set from onStartCommand or onDestroy; onProgress hands it back to the helper.
         */
        boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * Broadcasts progress until cancelled and returns the flag, so the result becomes true
         * once cancellation is requested.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes);
            return cancelled;
        }

        /**
         * Totals accumulate across calls, e.g. 1000 then 500 reports 1500 as the total.
         */
        @Override
        public final void addBytes(long bytes) {
            totalBytes += bytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination on success, or when it exists and overwrite is false; returns null
     * on null arguments or after broadcasting an IOException. IllegalArgumentException for an
     * unguessable name propagates to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File dest = new File(toPath);
        // For a directory, the file name is guessed from the URL and placed inside it, e.g. a URL
        // ending in song.mp3 gives dir/song.mp3.
        if (dest.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, fileName);
        }
        // An existing file counts as success without any network access or broadcast.
        if (!overwrite && dest.exists()) {
            return dest;
        }
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wlan = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        File resultFile = null;
        try {
            if (wlan != null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                wlan.setReferenceCounted(false);
                try {
                    wlan.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toFile = dest.getAbsolutePath();
            broadcastDownloading(fromUri, toFile);
            progressListener = new ProgressReporter(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The rejection is a FileNotFoundException, which is an IOException, so the catch
                // below broadcasts the error and the method returns null.
                if (unacceptableTypes != null && HttpDownloadHelper.isUnacceptableContentType(connection, unacceptableTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloadHelper.download(connection, dest, progressListener);
            }
            resultFile = dest;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
        } finally {
            // The isHeld check covers the case where acquire failed.
            if (wlan != null && wlan.isHeld()) {
                wlan.release();
            }
        }

        return resultFile;
    }

    /**
     * Like the other broadcast builders, it adds the default category and the source URL, so
     * receivers can tell which download an event belongs to.
     */
    private void broadcastCancelled(String fromUri) {
        Intent local = new Intent();
        local.setAction(BROADCAST_CANCELLED);
        local.putExtra(EXTRA_FROM_URI, fromUri);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(local);
    }

    private void broadcastError(String fromUri, String message) {
        Intent local = new Intent();
        local.setAction(BROADCAST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FROM_URI, fromUri);
        local.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(local);
    }

    /**
     * Receivers get both running and total byte counts in one intent.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent local = new Intent();
        local.setAction(BROADCAST_PROGRESS);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FROM_URI, fromUri);
        local.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        local.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(local);
    }

    private void broadcastDownloading(String fromUri, String toFile) {
        Intent local = new Intent();
        local.setAction(BROADCAST_DOWNLOADING);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FROM_URI, fromUri);
        local.putExtra(EXTRA_TO_PATH, toFile);
        sendBroadcast(local);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the reporter so a transfer still running sees the
        // cancellation.
        this.cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are acted on in onStartCommand and carry no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in a field so onStartCommand can compare a cancel request against it.
        this.currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final Collection<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or destination yields an error broadcast and no download.
        if (this.currentUrl == null || toPath == null) {
            broadcastError(this.currentUrl, getString(R.string.error_invalid_parameters));
            return;
        }

        File result = downloadFile(this.currentUrl, toPath, acceptHeader, unacceptableTypes, overwrite);
        // Cancellation is checked first, so a cancelled run reports CANCELLED even if a file was
        // returned. With both arguments non-null, a null result comes only from the IOException
        // path, which has already broadcast ERROR.
        if (cancelled) {
            broadcastCancelled(this.currentUrl);
        } else if (result != null) {
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            String resultUri = this.currentUrl;
            String resultPath = result.getAbsolutePath();
            Intent local = new Intent();
            local.setAction(BROADCAST_DOWNLOADED);
            local.addCategory(Intent.CATEGORY_DEFAULT);
            local.putExtra(EXTRA_FROM_URI, resultUri);
            local.putExtra(EXTRA_TO_PATH, resultPath);
            local.putExtra(EXTRA_AUTOPLAY, autoPlay);
            sendBroadcast(local);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A null URL cancels whatever is current; an empty or different URL leaves it
                // running, e.g. cancelling b while a downloads does nothing.
                if (fromUri != null && (fromUri.length() == 0 || !fromUri.equals(currentUrl))) {
                    // We only cancel the specified download.
                    return super.onStartCommand(intent, flags, startId);
                }
                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
                broadcastCancelled(currentUrl);
                stopSelf();
            }
        }
        // The cancel intent still reaches the queue, where onHandleIntent returns at once.
        return super.onStartCommand(intent, flags, startId);
    }
}
