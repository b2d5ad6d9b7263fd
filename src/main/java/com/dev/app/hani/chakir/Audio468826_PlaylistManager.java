/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast carrying the filename, playlist id or
 * status. A load reads a file through a PlaylistLoader and rejects it as stale when it is too old.
 * An expand builds a new playlist from four string-array resources plus the current playlist's
 * details, and can save it afterwards. The static current playlist is what expand and save read,
 * and what a successful load or expand replaces. Every status change is kept in a field and
 * persisted to shared preferences, so other components can poll it through readStatus; cancel
 * intents take effect in onStartCommand before they are queued.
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
 * This service expands playlists, loads and saves playlists in background and
 * reports the results with local broadcasts.
 */
public class Audio468826_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate; its broadcasts reach only receivers registered in this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * <code>PlaylistLoader</code> that is responsible of loading and saving a
	 * playlist file.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * <code>PlaylistExpander</code> that is responsible of expanding a
	 * playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true here.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; it is set after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Dispatched in onHandleIntent, except CANCEL, which acts in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.dev.app.example.player.Audio468826.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.dev.app.example.player.Audio468826.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.dev.app.example.player.Audio468826.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.dev.app.example.player.Audio468826.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PREFIX = "com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The max-age extra is private, so createLoadIntent is its only setter here; a missing extra
	 * means the one-day default in onHandleIntent.
	 */
	private static final String EXTRA_PREFIX = "com.dev.app.example.player.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	static final String PREFS_NAME = "com.dev.app.sample.player.Audio468826.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	public Audio468826_PlaylistManager() {
		super("Audio468826_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled, and
		// any running or pending expander is cancelled regardless of status.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null)
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, so a long load or expand delays every intent queued behind it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 * 60 * 60 * 1000, one day.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over a loaded playlist; an expander left cancelled by an
					// earlier expand also makes this load report CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers can read the new playlist through
							// getCurrentPlaylist.
							Audio468826_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Zero is not a valid resource id, so if an id extra is missing, getStringArray
				// below throws Resources.NotFoundException.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				Resources res = null;
				Playlist playlist = null;
				String filename = null;
				boolean saveAfterExpanding = false;

				Playlist currentPlaylist = Audio468826_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received earlier stops the expand before any resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						res = getResources();

						if (res != null) {
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// The current playlist's details and owner are copied to the
								// expander before building.
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.artwork = currentPlaylist.artwork;
								expander.ownerClassName = currentPlaylist.ownerClassName;

								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander wins over a playlist that was still built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later ACTION_SAVE writes the
							// expanded version.
							Audio468826_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs in the same worker call, so the status moves EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(Audio468826_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives. A cancel sets the flag, cancels any loader
	 * and expander, and asks the service to stop; the intent still goes to super, so it is also
	 * queued and ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here at once instead of waiting in the
		// queue of onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable; the status left behind tells which, except a cancel, which leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Captured before loading, so the age is measured from the moment the load
				// started.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				// A failure has set ERROR_LOADING above; a cancel leaves LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}

				long age = time - loader.lastModified;

				// With a one-day limit, a file modified two days earlier gives age 172800000,
				// above 86400000, so it is STALE; a negative age (modified in the future) is also
				// STALE, and a limit of 0 or less skips the check.
				if ((maxAgeMillisecs > 0)
						&& ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replaces the loader field while status is SAVING, which makes onDestroy leave the save
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Kept in memory for broadcasts and persisted for readStatus. commit is synchronous, which is
	 * acceptable here because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Private mode restricts the file to this app; readStatus reads the same name and key.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Status is always included; filename and playlist id only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the persisted value, not the field, so it works from any component without a service
	 * instance. valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if ((settings != null) && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio468826_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Because the status is persisted, a value written before the process ended is still returned
	 * here until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio468826_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio468826_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This string begins both the action and broadcast names above, but not the extra names.
	 */
	public static String getActionPrefix() {
		return "com.dev.app.example.player.Audio468826.PlaylistManager.";
	}

	/**
	 * Plain static field without synchronization; it is written from the worker thread and may be
	 * read from others.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio468826_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio468826_PlaylistManager.currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio468826_PlaylistManager.ACTION_LOAD, null,
				context, Audio468826_PlaylistManager.class);
		loadIntent.putExtra(Audio468826_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the stale check, so the file is accepted whatever its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
}
