/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step sets a PlaylistStatus in a field and
 * also in private shared preferences, so other components can read it through readStatus and the
 * is… helpers. The loaded or expanded playlist is kept in a static field that outlives the service
 * instance. Expand and save work on that playlist, so one must already be current. A cancel intent
 * is caught in onStartCommand on the main thread, and the worker checks the flags it sets after
 * loading or expanding.
 */
package com.dev.app.hani.chakir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Commands the loading, expanding and saving of {@link com.dev.app.hani.chakir.Playlist} objects,
 * using {@link com.dev.app.hani.chakir.Playlist.PlaylistExpander} and {@link com.dev.app.hani.chakir.Playlist.PlaylistLoader} asynchronously.
 *
 */
public class Audio468825_PlaylistManager extends IntentService {
    
    /**
     * Prefix for both the request actions and the broadcast actions, and returned by
     * getActionPrefix; the extras below use a separate prefix.
     */
    private static final String ACTION_PREFIX = "com.dev.app.hani.chakir.Audio468825.PlaylistManager.";
    
    /**
     * Shared preferences file whose STATUS_KEY entry holds the name of the last status; setStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.dev.app.hani.chakir.Audio468825.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Carried by load, save and expand requests, and by the loaded, saved, not-loaded and error
     * broadcasts.
     */
    static final String EXTRA_FILENAME = "com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RESOURCE_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.hani.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum file age in milliseconds; 0 or less turns the staleness check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.hani.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String MANAGER_ERROR_ACTION = BROADCAST_PREFIX + "ERROR";

    /**
     * Holds status.name() in error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS = "com.dev.app.hani.chakir.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist survives the service instance, which IntentService stops once its
     * queue is empty; other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set it stays true for this instance, so later load and expand intents handled by it
     * report cancellation.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; a max age of 0 makes loadPlaylist accept the file
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio468825_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads the Manager's last status from its shared preferences.
     * 
     * @return a {@link PlaylistStatus} enum value
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // With no stored entry the result is UNKNOWN; setStatus stores status.name(), which
        // valueOf maps back to the same constant.
        if (prefs == null || !prefs.contains(STATUS_KEY)) return defaultStatus;
        return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Gets the Manager's idea of the current {@link Playlist}.
     * 
     * @return a {@link Playlist} instance, or null if no Playlist is "current".
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio468825_PlaylistManager() {
        super("Audio468825_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Catch the cancel request here, before it is queued for onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The worker may be in the middle of a load or expansion, so the loader and expander
            // are marked cancelled here on the main thread for it to see.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, and the CANCEL branch of onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; pending or running loads and expansions are
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass null when it restarts the service.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to 24 hours
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename skips loading and ends in ERROR_LOADING with a generic
            // error broadcast.
            if (filename != null && !"".equals(filename)) {
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // if cancelled, report the cancellation instead of any result
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation wins over a successful load: the playlist is dropped and never
                    // becomes current.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    Intent loadedPlaylistIntent = new Intent();
                    if (loadedPlaylistIntent != null) {
                        loadedPlaylistIntent.setAction(PLAYLIST_LOADED_ACTION);
                        loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, because the
                        // broadcast carries only its id and receivers read the playlist through
                        // getCurrentPlaylist.
                        setCurrentPlaylist(loadedPlaylist);
                        loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedPlaylistIntent);
                    }
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, also
                    // when the loader reported failure.
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                    // the status is left as set by loadPlaylist
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a current playlist, set by a load or by setCurrentPlaylist, and
            // reads no file.
            Playlist toExpand = getCurrentPlaylist();
            if (toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = toExpand.id;
            Playlist expandedPlaylist = null;
            // Each resource id must name a string-array resource; when the extra is missing it
            // defaults to 0, which getStringArray rejects with Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off. For example, a null filename with the flag
            // set gives true, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && 
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // if cancelled, report the cancellation and do not save
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, toExpand.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before expand runs, so a cancel arriving
                    // in onStartCommand can reach it during the expansion.
                    expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                        // copy the details across from the loaded playlist
                        expander.description = toExpand.description;
                        expander.category = toExpand.category;
                        expander.author = toExpand.author;
                        expander.artwork = toExpand.artwork;
                        expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypeStrings).build();
                    }
                }
            }
            // Checked after expand returns: cancellation wins even when a playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // This also covers getResources returning null, because then no expander runs.
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist == null) return;
            // AudioService learns of the expansion before setCurrentPlaylist replaces the loaded
            // playlist below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedPlaylistIntent = new Intent();
            if (expandedPlaylistIntent != null) {
                expandedPlaylistIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPlaylist);
                expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(expandedPlaylistIntent);
            }
            // The save comes after the expanded broadcast, so receivers see EXPANDED first and
            // then a saved or error broadcast.
            if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; with no current playlist or an empty filename it
            // ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Saves through a new loader built from the playlist; on success it sets SAVED and broadcasts
     * the filename, and on an IOException it sets ERROR_SAVING and broadcasts an error instead of
     * rethrowing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving; onDestroy sees the SAVING status and does not
        // cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedPlaylistIntent = new Intent();
            savedPlaylistIntent.setAction(PLAYLIST_SAVED_ACTION);
            savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedPlaylistIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null on every failure and leaves the reason in status: ERROR_LOADING, STALE or
     * NOT_FOUND. A cancelled load keeps LOADING, which the caller then replaces with
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed()) return null;
            // Example: with maxAge 86400000 and a file changed 25 hours ago, ageMillis is
            // 90000000, which is more than maxAge, so the result is STALE. A negative age, from a
            // file time in the future, is also stale.
            long ageMillis = now - loader.lastModified;
            if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist loaded = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loaded);
            return loaded;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy. commit() writes the preferences
        // synchronously, so readStatus in other components sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(STATUS_KEY, status.name());
        prefsEditor.commit();
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Sends the status field as it stands, so each caller sets the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(MANAGER_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it needs no reference to a running service instance.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
}
