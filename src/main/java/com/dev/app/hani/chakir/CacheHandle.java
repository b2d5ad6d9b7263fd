/*
 * Declares the callback through which the audio cache reports, by key, the new state of a uri's
 * record.
 */
package com.dev.app.hani.chakir;

/**
 * The audio cache as its users see it.
 */
public interface CacheHandle {

    /**
     * Told whenever the record of a uri changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
