/*
 * Keeps a cache map of downloaded tracks for each audio file, and runs file downloads through a
 * separate downloader service. It loads, saves and updates those maps through separate loader,
 * saver and updater services, which all reply over local broadcasts. One map at a time is current,
 * tied to currentFile; switching files saves the outgoing map and reuses or loads the incoming one
 * through a static registry keyed by file name. Each started download raises activeDownloads and
 * brings the service to the foreground, and completion replies from the downloader or updater
 * lower it; at zero the map is saved if dirty and the foreground is left. Change and save
 * timestamps decide whether a save is needed, while loadingFile and savingFile stop the same name
 * from being loaded or saved twice at once.
 */
package com.dev.app.hani.chakir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache manager for audio files, with one cache map for the current audio file at a time.
 * Uses local broadcasts to communicate with other app components.
 * Stays in the foreground while downloads are running and shows their progress.
 */

public class AudioCacheService extends Service implements CacheHandle {

    /**
     * Static, so it outlives any one service instance; created lazily on the first registration,
     * and entries are only removed one at a time.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;  // name -> AudioCacheMap

    /**
     * Name of the audio file whose map is current; empty until setCurrentFile picks one, then used
     * as the fallback name for SAVE_CACHE and LOAD_CACHE and as the tag on outgoing downloads.
     */
    private String currentFile = ""; // filename
    /**
     * Replaced by switchTo and by the merge-and-delete load, and set to null in onDestroy, which
     * is why the public getters check it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Stamped by every status change of the attached map and after each load; hasPendingChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when a matching SAVED reply arrives, not from the time the reply
     * comes in.
     */
    private long lastSaveTime;
    /**
     * Copied into lastSaveTime on success so changes made after launch still count as pending.
     * Example: save starts at 2000, a status change at 2500, SAVED arrives at 3000; lastSaveTime
     * becomes 2000 and 2500 > 2000 keeps the map dirty.
     */
    private long saveStartTime;

    /**
     * Null rather than empty when nothing is tracked, so every reader checks for null first.
     */
    private Set<String> downloadingSet;
    /**
     * Count of started downloads not yet reported finished; it drives the foreground state and is
     * clamped at zero each time it is lowered.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built on first use and reused, so progress updates only change the text and progress of the
     * same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called from statusCallback after each status broadcast, when non-null.
     */
    private StatusListener statusListener;

    /**
     * Set in onCreate; all replies to the UI and all subscriptions to helper services go through
     * this in-process broadcast manager.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of a regular load in progress; empty when idle. Loader replies naming any other file
     * are ignored, and preload does not set it.
     */
    private String loadingFile;
    /**
     * Name being saved; startSave refuses a second save of the same name until a saver reply
     * clears it.
     */
    private String savingFile;
    /**
     * Name whose load waits for the running save to end; each saver reply starts and clears it,
     * and startLoader clears it when it starts that name itself.
     */
    private String pendingFile = "";

    //-------------------------------------------------------------------------------------------------------------

    private static void markNotFound(Context context, String filename) {
        // remember in preferences that this file has no cache file, so that it's not tried again
        if (filename != null && filename.length() > 0) {
            // Null or empty names write nothing; the flag goes under notfound_ plus the name, the
            // same key preload reads, and apply returns before the write reaches disk.
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry instead, since ConcurrentHashMap accepts no null values; null
     * or empty names are ignored. Example: registerCache("a", m) then registerCache("a", null)
     * leaves no entry for a.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            // A concurrent map, as the registry is public static and can be reached from any
            // thread.
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name; switchTo takes null as the cue to create and load a fresh map.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) return cacheRegistry.get(filename);
        }
        return null;
    }

    //-------------------------------------------------------------------------------------------------------------

    private AudioCacheMap.DeleteListener mapListener = (filename, path, success) -> {
        // Passes a map's delete result on to the UI: success broadcasts DELETED with key and path,
        // failure an ERROR with a localized message naming the path.
        if (success) {
            broadcastDeleted(filename, path);
        }
        else {
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached as statusListener to each map this service makes current; every change broadcasts
     * STATUS_CHANGE with the state's enum name and the key, then calls statusListener.
     */
    private CacheHandle.StatusListener statusCallback = (filename, status) -> {
        // Stamping the change time here is what makes hasPendingChanges true, so the next
        // saveIfChanged writes the map.
        lastChangeTime = System.currentTimeMillis();

        // broadcast, for UI updates etc
        Intent intent = new Intent();
        intent.setAction("com.dev.app.example.player.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.example.player.extra.STATUS", status.name());
        intent.putExtra("com.dev.app.example.player.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);

        // call the listener for real-time updates
        if (statusListener != null) statusListener.onStatusChanged(filename, status);
    };

    //-------------------------------------------------------------------------------------------------------------

    private void saveIfChanged() {
        // Saves the current map under currentFile only when a change came after the last confirmed
        // save; startSave still skips an empty currentFile or a name already being saved.
        if (hasPendingChanges()) {
            long now = System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * A null or empty name or a null map does nothing.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // savingFile is cleared only by a saver reply for that name, or in onCreate and
            // onDestroy.
            if (filename.equals(savingFile)) return; // already saving

            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Registered before the saver starts, so getCache(filename) returns this map while the
            // save runs.
            AudioCacheService.registerCache(filename, cacheMap);        // register in global map
            intent.putExtra("com.dev.app.example.player.extra.FILENAME", filename);
            savingFile = filename;
            // Captured before launch, so the SAVED handler credits only the changes that existed
            // at this moment.
            saveStartTime = System.currentTimeMillis();

            // ContextCompat uses startForegroundService on Android 8 and later and plain
            // startService before.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a regular, non-merging load of a name's map; its replies land in
     * AudioCacheLoaderReceiver, which checks them against loadingFile.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat request for the name being loaded is ignored until the loader's reply for
            // it clears loadingFile.
            if (filename.equals(loadingFile)) return; // already loading

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class); // load map
            intent.putExtra("com.dev.app.example.player.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // Starting the pending name here fulfils that pending load, so no saver reply starts
            // it a second time.
            if (filename.equals(this.pendingFile)) this.pendingFile = ""; // pending loaded
        }
    }

    /**
     * With no registered map, a fresh one is created, registered and filled by an async load; with
     * a registered map, its listeners are reattached and, if mergeCurrent is set, the outgoing
     * map's state is merged into it first.
     */
    private void switchTo(String filename, boolean mergeCurrent) {
        AudioCacheMap switchMap = AudioCacheService.getCache(filename);
        if (switchMap == null) {
            // create a new map
            AudioCacheMap newMap = new AudioCacheMap(mapListener);
            newMap.statusListener = statusCallback;
            cacheMap = newMap;
            // Registered at once, so a later LOADED reply or a repeat switch to this name finds
            // this same map.
            AudioCacheService.registerCache(filename, cacheMap);

            // launch async loader to populate cacheMap with data cached before
            this.startLoader(filename);
        }
        else {
            // update connection to service listener
            switchMap.deleteListener = mapListener;
            // onDestroy nulls both listeners on the map it held, so a map taken back from the
            // registry must have them set again before use.
            switchMap.statusListener = statusCallback;

            // transfer status from current to switchMap
            if (mergeCurrent) {
                // Skips merging a map into itself, which happens when the registered map is
                // already the current one.
                if (this.cacheMap != null && switchMap != this.cacheMap) {
                    switchMap.mergeFrom(this.cacheMap);
                }
            }

            this.cacheMap = switchMap;
        }
        // Set after cacheMap, so currentFile names the map just installed.
        this.currentFile = filename;
    }

    //-------------------------------------------------------------------------------------------------------------

    private NotificationCompat.Builder getNotificationBuilder() {
        // create notification for foreground if not already done
        if (notificationBuilder == null) {
            // Uses the audio_cache channel created in onCreate; alert-once and ongoing, so
            // repeated progress updates make no sound and the user cannot swipe the notification
            // away.
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    //-------------------------------------------------------------------------------------------------------------

    public AudioCacheService() {
        // map in use until a file's own map gets loaded
        cacheMap = new AudioCacheMap(mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this instance.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(AudioCacheService.this);
        return binder;
    }

    /**
     * broadcaster must be set before statusCallback is attached to any map, since that callback
     * sends through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // Static directory shared by all maps, placed under the app's cache dir, which the system
        // may clear when storage runs low.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; on older versions the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration, badge or lock-screen content, so download
            // progress stays quiet; the id must match the one in getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create map if not already there

        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            // The constructor's map is kept; only a missing map or the shared EMPTY instance is
            // replaced, so the shared placeholder never gets this service's listener.
            AudioCacheMap newMap = new AudioCacheMap(mapListener);
            this.cacheMap = newMap;
        }
        // Attached here and not in the constructor because the callback broadcasts through
        // broadcaster, which only exists from this point.
        this.cacheMap.statusListener = statusCallback;

        //
        // create and register receivers
        //

        if (this.downloaderReceiver == null) {
            // An intent matches only if every category it carries is in the filter, so the filter
            // adds CATEGORY_DEFAULT for replies that carry it.
            IntentFilter filter = new IntentFilter("com.dev.app.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dev.app.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dev.app.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dev.app.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dev.app.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            // Clearing savingFile and loadingFile on registration starts this instance with no
            // save or load marked as running.
            if (this.saverReceiver != null) {this.broadcaster.registerReceiver(this.saverReceiver, filter); this.savingFile = "";}
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dev.app.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dev.app.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {this.broadcaster.registerReceiver(this.loaderReceiver, filter); this.loadingFile = "";}
        }

        if (this.updaterReceiver == null) {
            // Updater replies concern downloads recorded into another audio file's cache; they
            // settle the download count for keys still tracked.
            IntentFilter filter = new IntentFilter("com.dev.app.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dev.app.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dev.app.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {this.broadcaster.registerReceiver(this.updaterReceiver, filter);}
        }

    }

    /**
     * Receivers are unregistered before the final save, so the saver's reply to that save is not
     * handled here and lastSaveTime is not advanced.
     */
    @Override
    public void onDestroy() {

        // unregister receivers when service dies
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null; this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null; this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // if cache dirty then save to file

        this.saveIfChanged();

        // sever links to listener

        if (this.cacheMap != null) {
            // Detaching the listeners stops a map left in the static registry from calling back
            // into this destroyed service and its broadcaster.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        // From here on the public getters return their defaults and the delete callback skips its
        // map update.
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; START, SET_ITEM and unknown actions do nothing.
     * START_NOT_STICKY means the system does not recreate the service after a kill unless start
     * intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.dev.app.example.player.AudioCache.action.START")) {
            // nothing to do
        }
        else
        if (action.equals("com.dev.app.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dev.app.example.player.extra.FILENAME");
            // An empty or missing name falls back to currentFile; with neither, startSave receives
            // an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) filename = this.currentFile;

            // With ONLY_IF_CHANGED false, the save runs even when nothing changed since the last
            // save.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.dev.app.example.player.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || this.hasPendingChanges()) saveCache(filename);
        }
        else
        if (action.equals("com.dev.app.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dev.app.example.player.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoader ignores an empty result.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) filename = this.currentFile;

            this.startLoader(filename);

        }
        else
        if (action.equals("com.dev.app.example.player.AudioCache.action.SET_ITEM")) {
            // ignored
        }
        else
        if (action.equals("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD")) {
            // These two actions read their extras under their own key names, so senders must use
            // exactly these keys.
            String filename = intent.getStringExtra("com.dev.app.hani.chakir.extra.FROM_URI");
            // The OVERWRITE extra only decides whether download reuses a copy already on disk.
            boolean reuseEvenIfExists = intent.getBooleanExtra("com.dev.app.hani.chakir.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT");

            this.download(filename, reuseEvenIfExists, autoplay, autoplayIntent);
        }
        else
        if (action.equals("com.dev.app.hani.chakir.AudioCache.action.DELETE")) {
            String filename = intent.getStringExtra("com.dev.app.hani.chakir.extra.FROM_URI");
            // The result is dropped; outcomes reach the UI as DELETED or ERROR broadcasts from the
            // delete callback.
            this.deleteFromCache(filename);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    //-------------------------------------------------------------------------------------------------------------

    private boolean hasPendingChanges() {
        // changed since the last save
        return (this.lastChangeTime > this.lastSaveTime);
    }

    //-------------------------------------------------------------------------------------------------------------

    private void saveCache(String filename) {
        // save list of cached files to filename's cache file
        startSave(filename, cacheMap);
    }

    //-------------------------------------------------------------------------------------------------------------

    final void broadcastCancelled(String filename) {
        // inform UI activity and whoever else about
        Intent intent = new Intent();
        // Sent when a load or save is cancelled, with the name under the FILENAME extra.
        intent.setAction("com.dev.app.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.example.player.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE extra, used where no name or message is at hand, so
     * receivers cannot tell which file failed.
     */
    final void broadcastError() {
        // inform UI activity and whoever else about
        Intent intent = new Intent();
        intent.setAction("com.dev.app.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.example.player.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action, carrying both a message and the file name; the delete paths use it.
     */
    final void broadcastErrorMessage(String filename, String error) {
        // inform UI activity and whoever else about
        Intent intent = new Intent();
        intent.setAction("com.dev.app.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.example.player.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.dev.app.example.player.extra.FILE", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED both carry the key under FROM_URI and the path under TO_PATH.
     */
    final void broadcastDownloaded(String filename, String path) {
        // inform UI activity and whoever else about
        Intent intent = new Intent();
        intent.setAction("com.dev.app.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.example.player.extra.FROM_URI", filename);
        intent.putExtra("com.dev.app.example.player.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a regular load for the current file and after a successful merge of a preloaded
     * map.
     */
    final void broadcastLoaded(String filename) {
        // inform UI activity and whoever else about
        Intent intent = new Intent();
        intent.setAction("com.dev.app.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.example.player.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
        // inform UI activity and whoever else about
        Intent intent = new Intent();
        intent.setAction("com.dev.app.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.example.player.extra.FROM_URI", filename);
        intent.putExtra("com.dev.app.example.player.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    //-------------------------------------------------------------------------------------------------------------

    final boolean isDownloading(String filename) {
        // whether a download of this file is being tracked
        return downloadingSet != null && filename != null && downloadingSet.contains(filename);
    }

    /**
     * A set holds each key once, so adding a key already tracked, as download and its DOWNLOADING
     * reply both do, changes nothing.
     */
    private void trackDownload(String filename) {
        // remember that a download of this file is in progress
        if (downloadingSet == null) downloadingSet = new ArraySet<>();
        downloadingSet.add(filename);
    }

    /**
     * Only settles the counter, as the updater's CANCELLED and ERROR replies do.
     */
    private void untrackDownload(String filename) {
        // Both callers check isDownloading first, so downloadingSet is non-null here. Example:
        // activeDownloads 1 and one tracked key; the set empties to null, the count drops to 0,
        // the map is saved if dirty and the foreground is left.
        downloadingSet.remove(filename);
        if (downloadingSet.isEmpty()) downloadingSet = null;
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // no downloads left: save and leave the foreground
            saveIfChanged();
            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    //-------------------------------------------------------------------------------------------------------------

    public final void setStatus(String filename, CacheItem.CacheState status) {
        // delegate to the cache
        if (this.cacheMap != null) this.cacheMap.setStatus(filename, status);
    }

    public final void setCached(String filename, boolean flag) {
        // delegate to the cache
        if (this.cacheMap != null) this.cacheMap.setCached(filename, flag);
    }

    /**
     * Stored through the map's setProgress; does nothing once onDestroy has nulled the map.
     */
    public final void setResumePosition(String filename, int progress) {
        // delegate to the cache
        if (this.cacheMap != null) this.cacheMap.setProgress(filename, progress);
    }

    /**
     * Needs a non-null name, since its length is read; an empty name is ignored.
     */
    public final void setCurrentFile(String filename) {
        // operation switches to a new audio file
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                // Returning early keeps the current map from being saved and then replaced by
                // itself.
                if (filename.equals(this.currentFile)) return; // ignore switching to same item
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    // register current map in global map for later lookup
                    // save current item into cache file
                    AudioCacheService.registerCache(this.currentFile, this.cacheMap);
                    // The outgoing map is registered and its save launched before the switch, so
                    // its state is written under its own name; the new map is not merged with it,
                    // which keeps each file's cache separate.
                    this.saveCache(this.currentFile);
                    this.switchTo(filename, false);
                    return;
                }
                else {
                    // no current file to save
                }
            }
            // Reached when there is no previous file, as at startup: the initial map's state is
            // merged into the target's registered map if one exists, otherwise a fresh map
            // replaces it and gets loaded.
            this.switchTo(filename, true);
        }
    }

    /**
     * Returns true when the key is already tracked, already on disk, or its download was started;
     * false for an empty name, a missing map, or when caching is disallowed.
     */
    public final boolean download(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // already downloading (about to be/or)
        if (isDownloading(filename)) return true;

        if (this.cacheMap != null && filename != null && filename.length() > 0) {
            // send broadcast if already done

            if (!overwrite && this.cacheMap.isCached(filename)) {
                // The cached flag alone is not trusted; if the file is gone, the code falls
                // through and downloads it again into a newly created path.
                String path = this.cacheMap.getPath(filename);
                File file = new File(path);
                if (file.exists())
                {
                    // READY marks the item as usable without a download; this path raises no count
                    // and does not enter the foreground.
                    this.cacheMap.setStatus(filename, CacheItem.CacheState.READY);

                    // tell UI about it

                    Intent intent = new Intent();
                    intent.setAction("com.dev.app.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dev.app.example.player.extra.FROM_URI", filename);
                    intent.putExtra("com.dev.app.example.player.extra.TO_PATH", path);
                    this.broadcaster.sendBroadcast(intent);

                    // the file is there, so a download that was to play it plays it now
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException exc) {
                            // ignore it
                        }
                    }

                    return true;
                }
            }

            // Checked after the on-disk shortcut, so an existing copy is still served when caching
            // is disallowed, and before any status change.
            if (!CachePolicy.isCachingAllowed()) return false; // disallowed

            // mark file as queued

            this.cacheMap.setStatus(filename, CacheItem.CacheState.QUEUED);

            // create cache for it

            File cache = new File(this.cacheMap.getDirectory()); cache.mkdirs();
            // The map creates and stores the path for the key, so later replies and
            // deleteFromCache find the same path.
            String path = this.cacheMap.createPath(filename);
            this.cacheMap.setPath(filename, path);

            // queue it up at the downloader

            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.dev.app.example.player.extra.FROM_URI", filename);
            downloadIntent.putExtra("com.dev.app.example.player.extra.TO_PATH", this.cacheMap.getPath(filename));
            downloadIntent.putExtra("com.dev.app.example.player.extra.ACCEPT_HEADER", "audio/*"); // Accept only audio

            // about to autoplay it

            downloadIntent.putExtra("com.dev.app.example.player.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver reads this tag from the replies and compares it with
            // currentFile to decide which map gets the result.
            downloadIntent.putExtra("com.dev.app.example.player.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            downloadIntent.putExtra("com.dev.app.example.player.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.dev.app.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The overwrite argument only decides whether the on-disk shortcut above is skipped;
            // the downloader always receives false.
            downloadIntent.putExtra("com.dev.app.example.player.extra.OVERWRITE", false);

            // never serve replies coming not as audio data
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.dev.app.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // create download notification and go to the foreground

            Notification notification = getNotificationBuilder().setContentText("").build();
            // Only a download that is started raises the count and enters the foreground.
            // Completion replies lower it, and at zero the service saves and leaves the foreground.
            this.activeDownloads++;
            // The count is raised before entering the foreground; PROGRESS replies later update
            // this same notification id.
            startForeground(R.id.audio_download_notification, notification);

            startService(downloadIntent);

            // Tracking happens after the downloader starts; from then on the isDownloading check
            // at the top turns away repeat requests for the key. Example: two started downloads
            // give activeDownloads 2 and two keys in downloadingSet.
            this.trackDownload(filename);

            return true;
        }
        return false;
    }

    public final boolean queueDownload(String filename) {
        // Never overwrites or autoplays; returns whatever download returns.
        return this.download(filename, false /*do not overwrite*/, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the downloader's CANCELLED reply then sets
     * the status and settles the count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String filename) {
        // send cancel intent to downloading service

        if (this.cacheMap != null && filename != null && filename.length() > 0) {
            CacheItem.CacheState status = this.cacheMap.getStatus(filename);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.dev.app.example.player.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.dev.app.example.player.extra.FROM_URI", filename);
                downloadIntent.putExtra("com.dev.app.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the current file tag, so the CANCELLED reply is matched the same way as
                // download replies.
                downloadIntent.putExtra("com.dev.app.example.player.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns false for a missing map, an empty name, disallowed caching or an item not cached;
     * otherwise true, even before the async delete finishes or when no path is stored.
     */
    public final boolean deleteFromCache(final String filename) {
        if (this.cacheMap != null && filename != null && filename.length() > 0) {
            if (!CachePolicy.isCachingAllowed()) return false; // disallowed
            if (!this.cacheMap.isCached(filename)) return false;

            final String path = this.cacheMap.getPath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {

                    // Runs after the async delete; it checks cacheMap again because onDestroy may
                    // have nulled it in the meantime.
                    FileDeleteTask delTask = new FileDeleteTask(result -> {
                        if (result) {
                            if (this.cacheMap != null) {
                                this.cacheMap.setCached(filename, false);
                                // cached false with READY leaves the item listed but without a
                                // local copy, so a later download fetches it again.
                                this.cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                            }
                            broadcastDeleted(filename, path);
                        }
                        else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    delTask.execute(path);

                    return true;
                }
                else {
                    // already deleted
                    this.cacheMap.setCached(filename, false);
                    // A file already gone counts as deleted: flags are cleared at once and no
                    // broadcast is sent.
                    this.cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                }
            }

            return true; // assumed as deleted
        }

        return false;
    }

    //-------------------------------------------------------------------------------------------------------------

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles regular loads, started by startLoader and tracked in loadingFile, and preloads
         * flagged MERGE_AND_DELETE, started by preload and not tracked.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FILENAME");

                if (filename == null || filename.length() == 0) return;

                // The MERGE_AND_DELETE flag on the reply selects the preload path.
                boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.example.player.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // take over the loaded map and delete its cache file
                    boolean ok = false;
                    // A preload of the current file is not merged; preload refuses that name, and
                    // this check covers a switch made while the preload ran.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        // The loaded map is looked up in the registry under the preloaded name;
                        // without an entry nothing is merged and no LOADED is sent.
                        AudioCacheMap loadedMap = AudioCacheService.getCache(filename);
                        if (loadedMap != null) {
                            // merge the current state into the loaded map and use it for the current file
                            loadedMap.deleteListener = mapListener;
                            loadedMap.statusListener = statusCallback;
                            if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                // The merge goes from the current map into the loaded one, and the
                                // loaded map then takes its place.
                                loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = loadedMap;
                            // Registered under currentFile because it now holds that file's state.
                            AudioCacheService.registerCache(currentFile, AudioCacheService.this.cacheMap);

                            // delete the cache file it was loaded from
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            // The preloaded name's cache file is resolved in the app's private
                            // files dir by getFileStreamPath; the delete result is ignored.
                            String absolutePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteFile(boolean result) {
                                        // nothing to do
                                    }
                                });
                                delTask.execute(absolutePath);
                            }

                            // do not try to load it again
                            markNotFound(AudioCacheService.this, filename);

                            // remove from global map
                            if (filename != null && filename.length() > 0) {
                                // Removing the old name's entry means a later switch to that name
                                // creates and loads a fresh map, and the not-found mark stops
                                // preload from trying it again.
                                if (cacheRegistry != null) cacheRegistry.remove(filename);
                            }

                            ok = true;
                        }
                    }

                    if (ok) {
                        // mark as changed + tell it to UI activity
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        // Stamping lastChangeTime makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it under currentFile.
                        broadcastLoaded(filename);
                    }
                }
                else {
                    // replace whatever is in cache with fresh loaded stuff
                    if (filename.equals(AudioCacheService.this.currentFile)) {
                        // Only a reply for the current file is applied; switchTo picks up the map
                        // registered under that name and merges the current state into it.
                        AudioCacheService.this.switchTo(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFile)) AudioCacheService.this.pendingFile = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                }

                return;
            }

            if ("com.dev.app.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FILENAME");
                // Replies for any name other than loadingFile, preloads included, are ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
                return;
            }

            if ("com.dev.app.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.example.player.extra.MERGE_AND_DELETE", false);

                // A preload that finds no cache file records the name so preload does not ask
                // again; a regular load reports a generic ERROR instead.
                if (mergeAndDelete) {
                    // do not try to preload it again
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError(); // loading error
                        AudioCacheService.this.loadingFile = "";
                    }
                }

                return;
            }

            if ("com.dev.app.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.example.player.extra.MERGE_AND_DELETE", false);

                // Preload failures are silent; only a failing regular load of loadingFile is
                // reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError(); // loading error
                        AudioCacheService.this.loadingFile = "";
                    }
                }

                return;
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a reply naming savingFile counts; SAVED, CANCELLED and ERROR each clear
            // savingFile and then start any pending load.
            String action = intent.getAction();

            if ("com.dev.app.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // Clears hasPendingChanges, but for changes made while the save ran.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                    // tell UI activity and whoever else
                    Intent intentBr = new Intent();
                    intentBr.setAction("com.dev.app.example.player.AudioCache.broadcast.SAVED");
                    intentBr.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBr.putExtra("com.dev.app.example.player.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(intentBr);

                    AudioCacheService.this.savingFile = "";

                    // trigger the pending load
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }

                }
                return;
            }

            if ("com.dev.app.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so the map stays
                    // dirty and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";

                    // trigger the pending load
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
                return;
            }

            if ("com.dev.app.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    broadcastError();
                    AudioCacheService.this.savingFile = "";

                    // trigger the pending load
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameProperty = intent.getStringExtra("com.dev.app.example.player.extra.AUDIO_CACHE_FILENAME");
            // True when the reply's tag equals currentFile; replies tagged for another file are
            // applied here only if the current map already holds the key.
            boolean currentFileProperty = filenameProperty != null && filenameProperty.equals(AudioCacheService.this.currentFile);

            // DOWNLOADING

            if ("com.dev.app.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FROM_URI");
                // Only a non-empty key tagged for the current file or already in the current map
                // is handled; other DOWNLOADING replies are dropped.
                if (filename != null && filename.length() > 0 &&
                    (currentFileProperty || AudioCacheService.this.cacheMap.contains(filename))) {

                    String path = intent.getStringExtra("com.dev.app.example.player.extra.TO_PATH");

                    AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.CacheState.DOWNLOADING);

                    AudioCacheService.this.trackDownload(filename);

                    Intent intent2 = new Intent();
                    intent2.setAction("com.dev.app.example.player.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.dev.app.example.player.extra.FROM_URI", filename);
                    intent2.putExtra("com.dev.app.example.player.extra.TO_PATH", path);
                    AudioCacheService.this.broadcaster.sendBroadcast(intent2);
                }
            }

            // DOWNLOADED

            if ("com.dev.app.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (currentFileProperty || AudioCacheService.this.cacheMap.contains(filename)) {
                        String path = intent.getStringExtra("com.dev.app.example.player.extra.TO_PATH");

                        // Cached flag first, then DOWNLOADED status; that status change fires
                        // statusCallback, which stamps lastChangeTime so the next save includes
                        // the entry.
                        AudioCacheService.this.cacheMap.setCached(filename, true);
                        AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.CacheState.DOWNLOADED);

                        // about to autoplay it ?

                        boolean autoPlay = intent.getBooleanExtra("com.dev.app.example.player.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.dev.app.example.player.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // ignore it
                                }
                            }
                        }

                        // Computed before the key is removed below; removing first would make
                        // isDownloading false, and the count would not drop for a download tagged
                        // with another file.
                        boolean reportCompletion = (currentFileProperty || AudioCacheService.this.isDownloading(filename));

                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(filename);
                            if (AudioCacheService.this.downloadingSet.isEmpty()) AudioCacheService.this.downloadingSet = null;
                        }

                        // Broadcast whether or not the count changes.
                        broadcastDownloaded(filename, path);

                        // update the foreground count

                        if (reportCompletion) {
                            // Example: activeDownloads 2; this reply lowers it to 1 and the
                            // foreground stays; the next completion brings it to 0, saves the
                            // dirty map and removes the notification.
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // no downloads left: save and leave the foreground
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // let the updater record the download in the cache of the other audio file

                    if (!currentFileProperty) {
                        String path = intent.getStringExtra("com.dev.app.example.player.extra.TO_PATH");

                        if (filenameProperty != null && filenameProperty.length() > 0 && path != null && path.length() > 0) {
                            // The download belongs to another audio file, so the updater records
                            // it in that file's cache. All incoming extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, are copied first, and then the tag, KEY and PATH
                            // are set. This branch also runs when the current map contains the
                            // key; the track has then been played above already.
                            Intent intent2 = new Intent("com.dev.app.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            intent2.putExtras(intent.getExtras());
                            // Overriding the copied AUTOPLAY keeps the updater's SAVED reply from
                            // firing the autoplay intent a second time.
                            if (AudioCacheService.this.cacheMap.contains(filename)) intent2.putExtra("com.dev.app.example.player.extra.AUTOPLAY", false);
                            intent2.putExtra("com.dev.app.example.player.extra.AUDIO_CACHE_FILENAME", filenameProperty);
                            intent2.putExtra("com.dev.app.example.player.extra.KEY", filename);
                            intent2.putExtra("com.dev.app.example.player.extra.PATH", path);

                            // The updater's SAVED, CANCELLED or ERROR reply then settles the count
                            // in AudioCacheUpdaterReceiver if the key is still tracked.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
                return;
            }

            // PROGRESS

            if ("com.dev.app.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (currentFileProperty || AudioCacheService.this.cacheMap.contains(filename)) {
                        // Missing byte counts default to 0.
                        long loaded = intent.getLongExtra("com.dev.app.example.player.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dev.app.example.player.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.dev.app.example.player.extra.TO_PATH");

                        String filenameInfo = "";
                        if (path != null) {
                            // Shows only the last path segment, using a backslash separator when
                            // there is no slash. Example: /cache/audio/track1.mp3 becomes
                            // track1.mp3; a path with neither separator is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) pos = path.lastIndexOf('\\');
                            if (pos >= 0) path = path.substring(pos + 1);
                            filenameInfo = path;
                        }

                        Notification notification = getNotificationBuilder().setContentText(filenameInfo)
                                .setProgress((int) total, (int) loaded, false /*no indeterminate state*/)
                                .build();

                        // Same id as startForeground in download, so this replaces the foreground
                        // notification's content instead of adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            // CANCELLED

            if ("com.dev.app.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (currentFileProperty || AudioCacheService.this.cacheMap.contains(filename)) {
                        // Only the status changes; the item's cached flag and path stay as they
                        // were.
                        AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.CacheState.CANCELLED);

                        boolean reportCompletion = (currentFileProperty || AudioCacheService.this.isDownloading(filename));

                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(filename);
                            if (AudioCacheService.this.downloadingSet.isEmpty()) AudioCacheService.this.downloadingSet = null;
                        }

                        if (reportCompletion) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // no downloads left: save and leave the foreground
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else if (AudioCacheService.this.isDownloading(filename)) {
                        // a download tagged with an audio file switched away from
                        AudioCacheService.this.untrackDownload(filename);
                    }
                }
                return;
            }

            // ERROR

            if ("com.dev.app.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (currentFileProperty || AudioCacheService.this.cacheMap.contains(filename)) {
                        AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.CacheState.ERROR);
                        // The error message, when present, is sent in the FILE extra of the ERROR
                        // broadcast, not under ERROR_MESSAGE.
                        String filenameInfo = intent.getStringExtra("com.dev.app.example.player.extra.ERROR_MESSAGE");

                        if (filenameInfo != null && filenameInfo.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.dev.app.example.player.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.dev.app.example.player.extra.FILE", filenameInfo);
                            AudioCacheService.this.broadcaster.sendBroadcast(intent2);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }

                        // As in DOWNLOADED, taken before the key is removed from the set.
                        boolean reportCompletion = (currentFileProperty || AudioCacheService.this.isDownloading(filename));

                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(filename);
                            if (AudioCacheService.this.downloadingSet.isEmpty()) AudioCacheService.this.downloadingSet = null;
                        }

                        if (reportCompletion) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // no downloads left: save and leave the foreground
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else if (AudioCacheService.this.isDownloading(filename)) {
                        // a download tagged with an audio file switched away from
                        AudioCacheService.this.untrackDownload(filename);
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Updater replies name the download under KEY rather than FROM_URI, and its path
                // under PATH.
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String path = intent.getStringExtra("com.dev.app.example.player.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.dev.app.example.player.extra.AUTOPLAY", false);
                    // AUTOPLAY can be true here only for keys missing from the current map, since
                    // the forwarding code in FileDownloaderReceiver sends false otherwise.
                    if (autoPlay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.dev.app.example.player.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // ignore it
                            }
                        }
                    }

                    // Only a tracked key lowers the count; DOWNLOADED is broadcast in both
                    // branches.
                    boolean reportCompletion = AudioCacheService.this.isDownloading(filename);

                    if (reportCompletion) {
                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(filename);
                            if (AudioCacheService.this.downloadingSet.isEmpty()) AudioCacheService.this.downloadingSet = null;
                        }

                        broadcastDownloaded(filename, path);

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            // no downloads left: save and leave the foreground
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(filename, path);
                    }
                }

                return;
            }

            if ("com.dev.app.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    // A cancelled or failed update only settles the count; no status change or UI
                    // broadcast follows.
                    boolean reportCompletion = AudioCacheService.this.isDownloading(filename);

                    if (reportCompletion) {
                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(filename);
                            if (AudioCacheService.this.downloadingSet.isEmpty()) AudioCacheService.this.downloadingSet = null;
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            // no downloads left: save and leave the foreground
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.dev.app.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.example.player.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    boolean reportCompletion = AudioCacheService.this.isDownloading(filename);

                    if (reportCompletion) {
                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(filename);
                            if (AudioCacheService.this.downloadingSet.isEmpty()) AudioCacheService.this.downloadingSet = null;
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            // no downloads left: save and leave the foreground
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    //-------------------------------------------------------------------------------------------------------------

    public final boolean isLoaded(String filename) {
        // Reports whether the key is in the current map, whether or not a local copy exists; false
        // once the service is destroyed.
        if (this.cacheMap != null) return this.cacheMap.contains(filename);
        return false;
    }

    public final boolean isInCache(String filename) {
        // Returns the map's cached flag as is; download also checks that the file exists before
        // trusting it.
        if (this.cacheMap != null) return this.cacheMap.isCached(filename);
        return false;
    }

    public final String getPath(String filename) {
        if (this.cacheMap != null) return this.cacheMap.getPath(filename);
        // Returns an empty string, not null, when there is no map.
        return "";
    }

    public final CacheItem getItem(String filename) {
        if (this.cacheMap != null) return this.cacheMap.getItem(filename);
        // Returns the empty placeholder item, not null, when there is no map.
        return CacheItem.empty();
    }

    //-------------------------------------------------------------------------------------------------------------

    public final void preload(String filename) {
        // Needs a non-null name, since its length is read; an empty name is ignored.
        if (filename.length() > 0) {

            // skip files known to have no cache file
            boolean canPreload = true;

            if (filename.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    // A name marked by markNotFound, after its preload found no cache file or
                    // after its map was merged, is not preloaded again.
                    canPreload = !pref.getBoolean("notfound_" + filename, false);
                }
            }

            // nothing to preload for the current file

            if (filename.equals(AudioCacheService.this.currentFile)) canPreload = false;

            // go preload

            if (canPreload) {
                // load the file's cache, to be merged into the current one and deleted
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class); // load map
                intent.putExtra("com.dev.app.example.player.extra.FILENAME", filename);
                // This flag routes the reply to the merge branch of AudioCacheLoaderReceiver;
                // loadingFile is not set, so this load neither blocks startLoader nor is blocked
                // by it.
                intent.putExtra("com.dev.app.example.player.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

}
