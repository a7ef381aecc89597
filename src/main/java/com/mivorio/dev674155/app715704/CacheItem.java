package com.mivorio.dev674155.app715704;

import java.io.Serializable;

/**
 * One entry of the audio cache: its download/playback state and whether its file is cached.
 */
public class CacheItem implements Serializable {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean cached;
    /** Name of the entry's file in the cache directory; empty until one is given. */
    String fileName = "";
    /** Playback position in ms. */
    int position;

    /** The shared entry of a key the cache does not hold; never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
