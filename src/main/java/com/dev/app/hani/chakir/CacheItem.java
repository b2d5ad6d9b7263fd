/*
 * Holds, as plain public fields, one uri's cache state, whether its file is cached, the file's
 * path and name, and the resume position; a new record starts as NONE with empty strings and
 * position 0.
 */
package com.dev.app.hani.chakir;

/**
 * The cache's record of one uri.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file is in the cache. */
    public boolean cached;
    /** The local file, absolute. */
    public String path = "";
    /** The name of the local file in the cache folder. */
    public String fileName = "";
    /** Where playing resumes, in ms. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
