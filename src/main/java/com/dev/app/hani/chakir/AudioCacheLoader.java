/*
 * Runs on the IntentService worker, one request at a time. It reads the app-private file named by
 * the FILENAME extra, parses it into an AudioCacheMap and registers that map with
 * AudioCacheService under the same name. Whatever the outcome, it then sends one local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.dev.app.hani.chakir;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file and registers the map it holds under the file's name, then answers
 * LOADED, FILE_NOT_FOUND or ERROR with the extras it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.dev.app.example.player.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, FILENAME included, go back with the reply so a receiver can
        // match it to its request.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(Playlist.readText(in));
        } finally {
            in.close();
        }
    }
}
