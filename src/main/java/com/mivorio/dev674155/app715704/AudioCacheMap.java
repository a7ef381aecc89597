package com.mivorio.dev674155.app715704;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache's entries by track URI, in memory. AudioCacheSaver and AudioCacheLoader write
 * and read the entries as a file; the services hand the map to each other as a Parcelable.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items;
    private Callback listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /** The entry of key, created when missing. */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public void addListener(Callback callback) {
        listener = callback;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void putItem(String key, CacheItem.CacheState itemType) {
        edit(key).state = itemType;
        if (listener != null)
            listener.onItemChanged(key, itemType);
    }

    /** Priorities mean nothing to this map. */
    @Override
    public void putItemWithPriority(String key, int priority, CacheItem.CacheState itemType) {
        putItem(key, itemType);
    }

    /** The value is the name of the entry's file in the cache directory. */
    @Override
    public void putString(String key, String value) {
        edit(key).fileName = value;
    }

    @Override
    public void putInt(String key, int value) {
        edit(key).position = value;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        edit(key).cached = value;
    }

    /** The path of the key's file in the cache directory. */
    @Override
    public String getValue(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    @Override
    public boolean remove(String key) {
        return items.remove(key) != null;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public CacheItem.CacheState getType(String key) {
        return getItem(key).state;
    }

    /** A file name for the key: its hash, so that URIs do not clash, and the name in the URI. */
    @Override
    public String getLabel(String key) {
        return Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
    }

    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev674155.app715704/cache/audio").getPath();
    }

    @Override
    public String getFileName(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? fileName : getLabel(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @SuppressWarnings("unchecked")
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
