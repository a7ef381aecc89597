package com.mivorio.dev674155.app715704;

/**
 * What a live stream's server reports about it (MetadataFetchTask), or a remote file's tags
 * (StreamInfoTask: song title, artist, album and year). The listener counts and the bitrate are
 * the server's text.
 */
public final class TrackResult {
    private static final TrackResult EMPTY = new TrackResult();

    /** Non-zero when the server reports the stream as up. */
    public int online;
    public String currentListeners = "";
    public String uniqueListeners = "";
    public String peakListeners = "";
    public String maxListeners = "";
    public String bitrate = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    String songTitle = "";

    /** The song now playing on a stream, or a file's title tag; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The shared "no info" instance; callers compare against it by reference. */
    public static TrackResult empty() {
        return EMPTY;
    }
}
