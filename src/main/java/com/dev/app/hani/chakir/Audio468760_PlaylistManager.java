/*
 * Runs playlist load, expand and save jobs from intents on a background worker, reporting each
 * outcome as a local broadcast. It keeps a status both in a field and in shared preferences, so
 * static helpers can query it from any context. A load reads a file through a loader, rejects it
 * as stale when too old, and hands the result to AudioService and a static current playlist.
 * Expand builds a larger playlist from four string-array resources and may then save it. Cancel
 * requests are acted on in onStartCommand on the main thread, flagging the running loader or
 * expander.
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
 * Each instance handles its queued intents one at a time on a single worker thread, so load,
 * expand and save never overlap within an instance.
 */
public class Audio468760_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix returns.
	 */
	private static final String ACTION_PREFIX = "com.dev.app.hani.chakir.Audio468760.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_FILENAME = "com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = "com.dev.app.hani.chakir.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.dev.app.hani.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_EXPAND_FILES_RES_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_EXPAND_TITLES_RES_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.dev.app.hani.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding only the last status under PLAYLIST_PREFS_KEY_STATUS; the static
	 * status queries read it.
	 */
	private static final String PLAYLIST_PREFS_FILE = "com.dev.app.sample.audio.Audio468760.PlaylistManager";
	private static final String PLAYLIST_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand on the main thread marks these cancelled while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a destroyed service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; expand reads it as input and save writes it out.
	 */
	private static Playlist currentPlaylist; // current loaded or expanded playlist

	private LocalBroadcastManager broadcastManager;

	/**
	 * Once set it stays true for this instance, so later load or expand intents in the same
	 * instance end as cancelled.
	 */
	private volatile boolean cancelled; // set by a cancel request

	/**
	 * In-memory copy of the status; setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio468760_PlaylistManager() {
		super("Audio468760_PlaylistManager");
	}

	// builds an intent that loads the given playlist file
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio468760_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so files of any age
		// load.
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when loading succeeds and is not stale; otherwise it returns null
	 * and leaves the reason in status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		// Storing the new loader in the field makes it the one a cancel request or onDestroy will
		// flag.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.isFailed()) {
					// loading was cancelled or interrupted, so the playlist methods should not be called
				} else {
					// Example with maxAgeMillis 86400000: a file modified 10 hours earlier gives
					// age 36000000 and loads as FRESH. One modified 30 hours earlier gives
					// 108000000 and is STALE, and a modification time in the future gives a
					// negative age and is also STALE.
					long age = now - loader.lastModified;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sets the static current
						// playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// reads the last status stored in the preferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PLAYLIST_PREFS_KEY_STATUS)) {
				// The stored value is an enum name as written by setStatus; a name not in
				// PlaylistStatus would make valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code replace the playlist that expand and save operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// saves the playlist to the given file and broadcasts the result
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename fails at once with ERROR_SAVING; the
		// error broadcast then carries no filename when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader for writing; while status is SAVING, onDestroy leaves
			// this loader untouched.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Writes the status synchronously with commit, so a static query made right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name, so setStatus must run first for the right
	 * reason to be reported; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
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

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it; all broadcasts stay local to the
		// app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled when the service goes away, but not during
		// a save, so an in-progress write is not flagged.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Without the extra, the limit defaults to 86400000 ms, one day; createLoadIntent
				// sets 0 instead, which disables the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Reached for NOT_FOUND, STALE or ERROR_LOADING, and the status name tells
						// receivers which.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expand needs a playlist already loaded or set; with none it ends with
				// ERROR_EXPANDING and an error broadcast without an id.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;

				if (playlist != null) {
					final String playlistId = playlist.id;

					// Each of the four ids must name a string-array resource; the default 0 is not
					// a valid id, and getStringArray throws Resources.NotFoundException for it.
					final int expandFilesResourceId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
					final int expandTitlesResourceId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
					final int expandDescriptionsResourceId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
					final int expandTrackTypesResourceId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// The equality test is false only for an empty name, so a null filename with
					// the flag set still gives true, and the later save ends in ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes id and title from the source playlist, and
							// description, author, category and artwork are copied onto it before
							// expanding.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] expandFiles = resources.getStringArray(expandFilesResourceId);
								String[] expandTitles = resources.getStringArray(expandTitlesResourceId);
								String[] expandDescriptions = resources.getStringArray(expandDescriptionsResourceId);
								String[] expandTrackTypes = resources.getStringArray(expandTrackTypesResourceId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(expandFiles, expandTitles, expandDescriptions, expandTrackTypes).build();
							}
						}
					}
					// Cancellation during expand takes precedence over a built result, which is
					// then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later save or expand
							// uses it.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast and moves status from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and saves whatever currentPlaylist holds at this
				// moment.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it reaches a load or expand
			// already in progress on the worker; the queued cancel intent does nothing in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
