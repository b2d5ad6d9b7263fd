/*
 * Keeps one CacheItem per key (a track uri) holding its state, cached flag, local path, file name
 * and position, and guards the map with the object's own lock. Setters create the record on first
 * use, change one field under the lock, and then tell statusListener outside the lock. write and
 * read turn the whole map into a JSON object keyed by uri and back again; fileName is not written
 * but is rebuilt from path. createPath builds file paths for downloads under the static directory.
 */
package com.dev.app.hani.chakir;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: one CacheItem per uri. Thread-safe, since screens read it from background tasks.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that stands for none; compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder the cached files go to; AudioCacheService sets it. */
    static volatile String directory = "";

    public volatile CacheHandle.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes over the other map's records; they replace records of the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copying under other's lock and then adding under this one's means no thread holds both
        // locks at once, so two maps merging into each other at the same time cannot deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() rather than null, so getStatus reads state from it
        // directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            record(key).state = status;
        }
        // changed runs after the lock is released, so the listener is never called while this map
        // is locked; it re-reads the status under the lock.
        changed(key);
    }

    public void setCached(String key, boolean cached) {
        synchronized (this) {
            record(key).cached = cached;
        }
        changed(key);
    }

    public void setProgress(String key, int position) {
        synchronized (this) {
            record(key).position = position;
        }
        changed(key);
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            CacheItem item = record(key);
            item.path = path;
            item.fileName = new File(path).getName();
        }
        changed(key);
    }

    /**
     * The local file of a uri; a name that is no uri of the map is taken as a file in the cache
     * folder. Never null.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        // Examples: "a.mp3" that is not in the map becomes <directory>/a.mp3, "/sdcard/a.mp3" is
        // returned as is, and null or "" gives "".
        if (key == null || key.length() == 0) {
            return "";
        }
        return key.startsWith("/") ? key : new File(getDirectory(), key).getAbsolutePath();
    }

    /**
     * A file in the cache folder for the uri, the same for the same uri.
     */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Setters call it under the map's lock, and read calls it on a map no other thread has yet; a
     * new key gets an empty CacheItem.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        CacheHandle.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }

    //-------------------------------------------------------------------------------------------------------------

    synchronized String write() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each record is written as {state, cached, path, position}, with state stored by its
            // enum name, so renaming a CacheState constant breaks reading files written earlier.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
                    .put("path", item.path).put("position", item.position));
        }
        return json.toString();
    }

    static AudioCacheMap read(String text) throws JSONException {
        // The new map has no listeners and is not registered anywhere; a missing field or a record
        // that is not an object throws JSONException.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.record(key);
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.cached = record.getBoolean("cached");
            item.path = record.getString("path");
            item.fileName = new File(item.path).getName();
            item.position = record.getInt("position");
        }
        return map;
    }
}
