/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. onHandleIntent dispatches on the intent's action.
 * Loading and expanding replace the static currentPlaylist. Expand then uses that playlist as its
 * template, and save writes it to a file. Every step goes through setStatus, which persists the
 * status in private SharedPreferences so the static readStatus queries work from any context.
 * Cancel intents are caught in onStartCommand, which flags the service and cancels the active
 * loader or expander before stopping it.
 */
package com.dev.app.hani.chakir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio468759_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every extra, action and broadcast name below, so they form one namespace;
     * changing it renames all of them at once.
     */
    private static final String PACKAGE = "com.dev.app.sample.player";

    /**
     * Name of the private SharedPreferences file holding the single STATUS key; getActionPrefix
     * also builds on it, so renaming it moves both the stored status and that prefix.
     */
    private static final String PREF_FILE_NAME = PACKAGE + ".Audio468759.PlaylistManager";

    private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; 0 or a negative value turns the age check in loadPlaylist off, while an
     * absent extra falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Actions handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = PACKAGE + ".Audio468759.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = PACKAGE + ".Audio468759.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE + ".Audio468759.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE + ".Audio468759.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so just receivers registered in this process see
     * them; every one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE
            + ".Audio468759.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE
            + ".Audio468759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE
            + ".Audio468759.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE
            + ".Audio468759.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PACKAGE + ".Audio468759.PlaylistManager.broadcast.ERROR";

    /**
     * Worker objects of the request in progress, volatile because onStartCommand and onDestroy
     * touch them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset, so any later load or expand request handled by the
     * same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives a service instance; load and expand results replace it, expand reads
     * it as its template and save writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; setStatus keeps it equal to the persisted value that the
     * static queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio468759_PlaylistManager() {
        super("Audio468759_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio468759_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The explicit 0L disables the staleness check, so a file of any age is accepted; without
        // it onHandleIntent would apply a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. On cancel the status
     * keeps the value the caller set; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment loading began, not from when it finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled()) return playlist;
                if (loader.isFailed()) return playlist;
                // Example with the one-day limit of 86,400,000 ms: a file modified 90,000,000 ms
                // before now has an age above the limit and is STALE; a timestamp later than now
                // gives a negative age, also STALE.
                final long lastModifiedMilliSecs = loader.lastModified;
                final long age = now - lastModifiedMilliSecs;
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The playback service learns of the new playlist before onHandleIntent broadcasts
                // it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any context, so components outside the service can poll progress; with no stored
     * value the result is UNKNOWN. The stored string must name a PlaylistStatus constant or
     * valueOf throws.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                Audio468759_PlaylistManager.PREF_FILE_NAME, MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains("STATUS")) // $NON-NLS-1$
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return PREF_FILE_NAME + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These queries read the persisted status rather than the field, since their callers hold no
     * service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader belongs to savePlaylist and is left alone, so
        // destroying the service does not mark a running save cancelled; a pending or running load
        // is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Persisted before validation so pollers see LOADING as soon as the request starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) { //$NON-NLS-1$
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // A cancel from any source wins over the load result: even a fully loaded playlist is
            // then neither stored as current nor broadcast, and CANCELLED_LOADING is reported.
            if (cancelled || loader != null && loader.isCancelled() || expander != null
                    && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending so a receiver calling getCurrentPlaylist sees the new
                    // playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist already loaded or expanded; it supplies the id, title and
            // inherited details.
            final Playlist template = currentPlaylist;
            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String templateId = template.id;
            // Each resource id defaults to 0 when absent, which names no resource, so callers must
            // supply all four arrays.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so save can be true and savePlaylist then reports
            // ERROR_SAVING; an empty filename skips saving without error.
            final boolean save = (!"".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            } else if (template != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(template.id, template.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist inherits the template's folder, details and
                        // owner.
                        expander.folder = template.folder;
                        expander.description = template.description;
                        expander.category = template.category;
                        expander.ownerClassName = template.ownerClassName;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expand returns, so a cancel during expansion discards its result and
            // leaves currentPlaylist on the template.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templateId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving runs after EXPANDED is broadcast, moving status on to SAVING and then
                // SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, templateId);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current when this intent is handled, not when it was
            // sent; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // The cancel itself was carried out in onStartCommand; the queued intent only reaches
            // here afterwards.
            return;
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, null filename or empty filename falls through to ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for SAVING
            // before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * The field is set before persisting because broadcastError reads it. commit writes
     * synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name()); //$NON-NLS-1$
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the error status first; filename and id are added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches work
        // already under way instead of waiting behind it; super still queues the intent
        // afterwards.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
