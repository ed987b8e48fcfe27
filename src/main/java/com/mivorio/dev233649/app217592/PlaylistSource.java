package com.mivorio.dev233649.app217592;

/**
 * Cache state of the playlist's items, looked up by item uri.
 */
public interface PlaylistSource {
    /**
     * Both lookups are keyed by the item's uri.
     */
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);

    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
