/*
 * Runs on the IntentService worker. It goes to the foreground, looks up the map AudioCacheService
 * holds under the FILENAME extra and, if there is one, writes its JSON to the app-private file of
 * that name. It replies with a local broadcast ending in SAVED, CANCELLED or ERROR that carries
 * only FILENAME, and then leaves the foreground. save and startForeground are shared with
 * AudioCacheUpdater.
 */
package com.dev.app.hani.chakir;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache index file's name to that file, then answers SAVED,
 * CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.dev.app.example.player.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // AtomicFile writes a new copy and swaps it in on finishWrite, while failWrite drops that
        // copy, so an error leaves the previous index file whole.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(map.write().getBytes("UTF-8"));
            file.finishWrite(out);
        } catch (IOException | JSONException e) {
            file.failWrite(out);
            // Rethrown after the clean-up so the caller reports ERROR.
            throw e;
        }
    }

    /**
     * Started with startForegroundService, the cache's helpers go to the foreground at once.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        // Uses the audio_cache channel; stopForeground(true) in the calling services removes this
        // notification again.
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
