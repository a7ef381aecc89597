package com.mivorio.dev674155.app715704;

/**
 * A page's handle on its connection to the audio cache service; pages only clear it when that
 * connection drops.
 */
public final class CacheConnectionHandle {
}
