/*
 * Declares a store of items keyed by string, each with a CacheState, and also holding string, int
 * and boolean values, labels and per-key file names under one directory. Registered callbacks
 * receive a key and its state.
 */
package com.mivorio.dev674155.app715704;

public interface CacheStore
{
    /**
     * Implementations pass the affected key and its CacheState to each callback added through
     * addListener.
     */
    public interface Callback
    {
        public void onItemChanged(final String key, CacheItem.CacheState state);
    }

    public void addListener(final CacheStore.Callback callback);

    public CacheItem getItem(final String key);

    public void putItem(final String key, CacheItem.CacheState itemType);

    public void putItemWithPriority(final String key, int priority, CacheItem.CacheState itemType);

    public void putString(final String key, final String value);

    public void putInt(final String key, int value);

    public void putBoolean(final String key, boolean value);

    public String getValue(final String key);

    public boolean remove(final String key);

    public boolean contains(final String key);

    public CacheItem.CacheState getType(final String key);

    public String getLabel(final String key);

    public String getDirectory();

    public String getFileName(final String key);
}
