package com.mivorio.dev674155.app715704;

import android.os.Environment;

/**
 * The cache's settings; there is no settings screen, so the choices are fixed.
 */
public final class CacheSettings {

    private CacheSettings() {}

    /** Cached files are kept. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are started. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** The cache directory lives on external storage, which must be mounted writable. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
