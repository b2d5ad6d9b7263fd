/*
 * Handles only the SET_DOWNLOADED action, on the IntentService worker and in the foreground. It
 * marks KEY as cached and DOWNLOADED with the given PATH in the cache index named by
 * AUDIO_CACHE_FILENAME, then saves that index. The map comes from AudioCacheService when it holds
 * one, otherwise from disk, and starts empty when the file does not exist yet.
 */
package com.dev.app.hani.chakir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache index of an audio file that is not the current one,
 * then answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.dev.app.example.player.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        if (PREFIX.concat("AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(PREFIX + "extra.KEY");
            String result = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        // A map read from disk is not registered, so only the file changes.
                        map = AudioCacheLoader.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
                AudioCacheSaver.save(this, filename, map);
            } catch (IOException | JSONException e) {
                // Any IOException other than a missing file, or any JSONException, while loading
                // or saving ends up here; the AtomicFile write keeps the old file as it was.
                result = "ERROR";
            }
            Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        // Reached for every action, so an unknown one still leaves the foreground it entered at
        // the start.
        stopForeground(true);
    }
}
