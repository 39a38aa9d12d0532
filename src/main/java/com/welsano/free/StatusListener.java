package com.welsano.free;

/**
 * Told about each change of a cache item's state.
 */
public interface StatusListener {
    /**
     * filename receives the item's key, its URL. Called with the map's lock held, only on a real
     * change.
     */
    void onStatusChanged(String filename, CacheItem.State status);
}
