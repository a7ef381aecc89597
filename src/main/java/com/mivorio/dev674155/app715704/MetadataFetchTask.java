package com.mivorio.dev674155.app715704;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status: the SHOUTcast status page /7.html on the stream's
 * host, whose body is one line "currentlisteners,status,peak,max,unique,bitrate,songtitle". A
 * failure gives a TrackInfoTask.Listener null; a LoadListener first gets onError(status text, code)
 * with code -1 (the server answered with an HTTP error), -2 (it could not be reached) or -3 (its
 * page is not a status line), then onTrackLoaded(null).
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, TrackResult> implements TrackInfoTask {

    interface LoadListener {
        void onTrackLoaded(TrackResult info);

        void onError(String message, int code);
    }

    private final TrackInfoTask.Listener listener;
    private final LoadListener loadListener;
    private String errorMessage;
    private int errorCode;

    public MetadataFetchTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.loadListener = null;
    }

    public MetadataFetchTask(LoadListener loadListener) {
        this.listener = null;
        this.loadListener = loadListener;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        String page = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // A SHOUTcast server sends the stream itself to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(connection.getResponseCode() + " " + connection.getResponseMessage(), -1);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    page += line;
                }
            } finally {
                reader.close();
            }
            // For example <html><body>3,1,10,50,2,128,Artist - Song</body></html>
            String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            TrackResult info = new TrackResult();
            info.online = Integer.parseInt(values[1]);
            info.currentListeners = values[0];
            info.peakListeners = values[2];
            info.maxListeners = values[3];
            info.uniqueListeners = values[4];
            info.bitrate = values[5];
            info.songTitle = values[6];
            return info;
        } catch (IOException e) {
            return fail(String.valueOf(e.getMessage()), -2);
        } catch (RuntimeException e) {
            return fail(page, -3);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private TrackResult fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(TrackResult info) {
        if (loadListener != null) {
            if (info == null) {
                loadListener.onError(errorMessage, errorCode);
            }
            loadListener.onTrackLoaded(info);
        } else if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
