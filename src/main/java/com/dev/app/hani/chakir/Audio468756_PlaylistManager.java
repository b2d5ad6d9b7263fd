package com.dev.app.hani.chakir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.hani.chakir.Playlist.PlaylistExpander;
import com.dev.app.hani.chakir.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Each step's status is persisted, so the static isLoadingOrExpanding, isSavingOrExpanding and
 * isExpanding checks work from any component.
 */
public class Audio468756_PlaylistManager extends IntentService {

	static final String PREFS_NAME = "com.dev.app.sample.player.Audio468756.PlaylistManager";

	/**
	 * Broadcast action. Sent after the playlist is saved. This intent includes an extra
	 * parameter with the file name used to save the playlist.
	 *
	 * @see #EXTRA_FILENAME
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.dev.app.hani.chakir.Audio468756.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action. Sent after the playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.dev.app.hani.chakir.Audio468756.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action. Sent after the playlist is not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dev.app.hani.chakir.Audio468756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action. Sent after the playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dev.app.hani.chakir.Audio468756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action. Sent if an error occurred with playlist loading, saving, or
	 * expanding.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR =
			"com.dev.app.hani.chakir.Audio468756.PlaylistManager.broadcast.ERROR";
	/**
	 * Action. Load a playlist. Include the file name as
	 * an extra parameter. The extra parameter is specified using {@link #EXTRA_FILENAME}.
	 *
	 * @see #EXTRA_FILENAME
	 */
	private static final String ACTION_LOAD =
			"com.dev.app.hani.chakir.Audio468756.PlaylistManager.action.LOAD";
	/**
	 * Action. Expand the current playlist with tracks taken from string-array
	 * resources given as extra parameters.
	 *
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 */
	private static final String ACTION_EXPAND =
			"com.dev.app.hani.chakir.Audio468756.PlaylistManager.action.EXPAND";
	/**
	 * Action. Save the current playlist.
	 */
	private static final String ACTION_SAVE =
			"com.dev.app.hani.chakir.Audio468756.PlaylistManager.action.SAVE";
	/**
	 * Action. Cancel loading, saving, or expanding a playlist.
	 */
	private static final String ACTION_CANCEL =
			"com.dev.app.hani.chakir.Audio468756.PlaylistManager.action.CANCEL";
	/**
	 * Status message that is set when the playlist is loading.
	 */
	private static final PlaylistStatus STATUS_LOADING = PlaylistStatus.LOADING;

	/**
	 * Status message that is set when the playlist could not be loaded.
	 */
	private static final PlaylistStatus STATUS_ERROR_LOADING = PlaylistStatus.ERROR_LOADING;

	/**
	 * Extra parameter holding the file name of the stored playlist.
	 */
	private static final String EXTRA_FILENAME =
			"com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME";
	/**
	 * Extra parameter in a load intent. This is the maximum age in milliseconds of a
	 * saved playlist that is still used.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dev.app.hani.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra parameter in the broadcast intents. This includes the
	 * ID of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.dev.app.hani.chakir.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Broadcast intent extra parameter for the status of the playlist manager.
	 */
	private static final String EXTRA_PLAYLIST_STATUS =
			"com.dev.app.hani.chakir.PlaylistManager.extra.STATUS";
	/**
	 * Extra parameter in the intent for expanding a playlist. Optionally, if set, after the
	 * playlist is expanded, it is saved using the file name as the name of the saved
	 * file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dev.app.hani.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra parameter in the intent for expanding a playlist. This includes the
	 * resource id for the file names in the string array.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.dev.app.hani.chakir.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra parameter in the intent for expanding a playlist. This includes the
	 * resource id for the titles in the string array.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.dev.app.hani.chakir.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra parameter in the intent for expanding a playlist. This includes the
	 * resource id for the track descriptions in the string array.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dev.app.hani.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra parameter in the intent for expanding a playlist. This includes the
	 * resource id for the track types in the string array.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dev.app.hani.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance. It is replaced after a successful load or
	 * expansion, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled = false;

	public Audio468756_PlaylistManager() {
		super("Audio468756_PlaylistManager");
	}

	/**
	 * Creates the intent to load a playlist from a file.
	 *
	 * @param filename Name for saved playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio468756_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 turns off the staleness check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled or fails, or when the file is missing, unreadable or
	 * older than maxAge. STALE, NOT_FOUND or ERROR_LOADING set here is what the NOT_LOADED
	 * broadcast reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				long time1 = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled()	|| loader.isFailed()) {
					return p;
				}
				// Age of the saved copy in ms, so lastModified must be on the currentTimeMillis
				// clock. Example: saved at 1000 and read at 5000 gives an age of 4000.
				long time = time1 - loader.lastModified;
				// A maxAge of 0 or less skips the staleness check entirely.
				if (maxAge > 0) {
					// A negative age, where the saved time is later than the start of the load,
					// counts as stale just like an age over maxAge.
					if (time < 0 || time > maxAge){
						// we have a stale playlist.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				p = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the status that setStatus stored under the "STATUS" key, or UNKNOWN if it was never
	 * written. A stored name missing from PlaylistStatus makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			savedStatus = PlaylistStatus.valueOf(settings
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	public static String getActionPrefix() {
		return "com.dev.app.hani.chakir.Audio468756.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio468756_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast. Success sends BROADCAST_PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			// Returning here leaves the error tail below for the IOException path only.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers must call setStatus first. The file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Loading includes expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The OS calls this method.
	 *
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster =  LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The OS calls this method.
	 *
	 */
	@Override
	public void onDestroy() {
		// stop a running load or expansion; a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))	{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(STATUS_LOADING);
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms is 24 h (24 × 60 × 60 × 1000) and applies only when the
			// intent has no age. createLoadIntent always sets 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			} else {
				setStatus(STATUS_ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after loadPlaylist, so a cancel that arrives during the load takes
			// precedence over any result and is reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled())	|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// the playlist is fresh and we're done
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(
							EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist p = currentPlaylist;
			String playlistId = null;
			String saveFile = null;
			boolean save = false;
			if (p != null) {
				playlistId = p.id;
				// we have a playlist to expand
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				saveFile = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing file name gives null, which passes this check, and savePlaylist then
				// rejects it with ERROR_SAVING.
				save = !"".equals(saveFile)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(p.id, p.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							// Copied from the current playlist so the expander carries the same
							// description, category, author and artwork.
							expander.description = p.description;
							expander.category = p.category;
							expander.author = p.author;
							expander.artwork = p.artwork;
							playlist = expander.expand(files, titles, descriptions,
										trackTypes).build();
						}
					}
				}
				// A cancel during expand is reported as CANCELLED_EXPANDING instead of as an
				// expanded playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			if (playlist != null) {
				// successfully expanded the playlist
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED
				// to SAVING and then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, saveFile);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
		// after another, so a CANCEL seen there would arrive only after the running job ends.
		if (intent != null	&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, CANCEL included, still goes to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
