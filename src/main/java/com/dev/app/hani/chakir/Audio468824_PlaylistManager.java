/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by intent
 * action: loading goes through loadPlaylist, which checks the file's age, and expanding builds a
 * new playlist from four string-array resources and can then chain into savePlaylist. Every state
 * change goes through setStatus, which keeps the status both in a field and in private shared
 * preferences, so the static readStatus helpers can query it from other components. The last
 * loaded or expanded playlist is held in a static field. A cancel intent is handled in
 * onStartCommand on the main thread, so it can mark the running loader or expander cancelled while
 * a request is still being handled on the worker thread.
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

public class Audio468824_PlaylistManager extends IntentService
{
    /**
     * Action keys and extra keys use different prefixes, so senders and receivers must use these
     * constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.dev.app.sample.player.Audio468824.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dev.app.sample.player.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions share ACTION_PREFIX, so they live under the same namespace as the request
     * actions.
     */
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a single service instance: IntentService stops itself once its queue
     * is empty, so a later request may run in a new instance and still see the last loaded or
     * expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * These four are volatile because onStartCommand and onDestroy write or read them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every send below has a
     * broadcaster.
     */
    private LocalBroadcastManager broadcaster;

    public Audio468824_PlaylistManager() {
        super("Audio468824_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio468824_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist accept the file at any age; without this extra
        // onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded and is fresh enough, otherwise null.
     * Status is then STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader reports
     * cancelled.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        // Each load replaces the loader field so a cancel or onDestroy acts on the loader of the
        // current request.
        loader = new Playlist.PlaylistLoader();

        try {
            if (loader != null)  {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadedTimestamp = loader.lastModified;
                    // Example: lastModified 1000, currentTime 5000, maxAge 3000 gives elapsed
                    // 4000, which exceeds the limit, so status becomes STALE and null is returned;
                    // a lastModified later than currentTime gives a negative elapsed time and is
                    // also STALE unless maxAge is 0 or less.
                    long elapsedTime = currentTime - loadedTimestamp;

                    // A maxAgeMilliSecs of 0 or less accepts the playlist regardless of its age.
                    if ((maxAgeMilliSecs <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMilliSecs))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must match the preferences name and mode used in setStatus.
        SharedPreferences sp = ctxWrapper.getSharedPreferences("com.example.player.Audio468824.PlaylistManager", Context.MODE_PRIVATE);

        // A missing key leaves the result UNKNOWN, as before the first request is ever handled.
        if ((sp != null) && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored text to be an exact PlaylistStatus constant name; setStatus
            // always stores name(), which satisfies this.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        // A null or empty filename or a null playlist fails at once; broadcastError leaves out the
        // filename extra when it is null.
        if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the loader field while status is SAVING means onDestroy
            // leaves it running instead of cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The saved broadcast carries only the filename, not the playlist id.
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step. commit() writes synchronously, so
     * a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first so broadcastError and the not-loaded broadcast, which read the
        // field, report the new value.
        status = newStatus;

        SharedPreferences sp = getSharedPreferences("com.example.player.Audio468824.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();

            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status is the error reason, so callers must call setStatus before this;
        // receivers can tell a cancel from a failure by it.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        boolean expanding = false;

        // These helpers read the persisted status, so they reflect the last request even after the
        // service has stopped; if the process dies mid-request the stored LOADING, SAVING or
        // EXPANDING value stays.
        PlaylistStatus status = readStatus(ctxWrapper);

        if (status != null) {
            expanding = (status == PlaylistStatus.EXPANDING);
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = readStatus(ctxWrapper);

        if (status != null) {
            loadingOrExpanding = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        }

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        boolean savingOrExpanding = false;

        PlaylistStatus status = readStatus(ctxWrapper);

        if (status != null) {
            savingOrExpanding = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        }

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so a write is not cut short; the expander below is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // If there is a loader and it has started processing, or is processing, then just cancel it.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Cancelling a loader is done by setting its state field directly, as
                    // onStartCommand also does.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only when a load succeeds; stale, missing or
                            // failed loads keep the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader stopped without a result.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last successful load, expand or
                // setCurrentPlaylist call; with none, it fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    Playlist resultPlaylist = null;
                    // A missing extra yields id 0, for which getStringArray throws
                    // Resources.NotFoundException, so callers must pass all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, and savePlaylist then
                    // reports ERROR_SAVING after the expand has succeeded.
                    boolean playlistShouldBeSaved = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This catches a cancel that arrived before expanding started; the request
                    // ends without touching the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // Carries these settings over so the expanded playlist keeps the
                                // source's folder, description, category and owner.
                                expander.folder = playlist.folder;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.ownerClassName = playlist.ownerClassName;

                                // The four resource arrays are handed to the expander together,
                                // then build produces the new playlist.
                                resultPlaylist = expander.expand(filenames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result, and the expanded playlist is
                    // then dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before the broadcast and
                        // before any chained save.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The chained save moves the status on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING, so readStatus afterwards reports the save
                        // outcome.
                        if (playlistShouldBeSaved) {
                            savePlaylist(resultPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving always writes the current playlist; the intent supplies only the target
                // filename.
                Playlist playlist = currentPlaylist;
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel reaches a request that the
            // worker thread is still handling; the intent is still passed to super and later
            // reaches onHandleIntent, which does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, so requests still waiting in the queue are not
                // handled.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
