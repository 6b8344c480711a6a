package com.dalrovik.rayvnny;

/** Implemented by the cache service; its nested listener hears every state change of an item. */
public interface CacheCallback {

    interface StatusListener {
        /**
         * Called after the state is stored, on whichever thread set it.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
