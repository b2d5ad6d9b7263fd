/*
 * Answers the cache's three permission questions with fixed values; the private constructor leaves
 * only the static methods, and since every answer is true, no check that calls them turns caching
 * off.
 */
package com.dev.app.hani.chakir;

/**
 * What the audio cache may do. The app has no setting for it: caching and downloading are on.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Downloads and deletes may go to the cache. */
    public static boolean isCachingAllowed() {
        return true;
    }

    /** Cached copies are kept and used. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads left queued are started again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
