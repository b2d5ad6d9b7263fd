/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each result
 * through local broadcasts. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers such as readStatus and isLoadingOrExpanding can check
 * progress from other components. A successful load or expand puts its result in the static
 * currentPlaylist, which later expand and save requests read. Cancel requests are caught in
 * onStartCommand on the main thread: it flags the active loader or expander through the volatile
 * fields and stops the service.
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

public class Audio468827_PlaylistManager extends IntentService {

	/**
	 * Prefixes both the request actions and the broadcast actions.
	 */
	private static final String ACTION_PREFIX = "com.dev.app.hani.chakir.Audio468827.PlaylistManager.";

	// Prefix of the extras passed with Intents and Broadcasts
	private static final String EXTRA_PREFIX = "com.dev.app.hani.chakir.PlaylistManager.";

	/**
	 * Name of the preferences file that holds the persisted status.
	 */
	private static final String PREFS_NAME = "com.dev.app.hani.chakir.Audio468827.PlaylistManager";

	/**
	 * Key whose value is the PlaylistStatus name written by setStatus.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// Actions for Intents
	
	public static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	// Action for sending Broadcasts

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED= ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED= ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR= ACTION_PREFIX
			+ "broadcast.ERROR";

	public static final String FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. Used when a load intent carries no MAX_AGE_MILLISECS
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS=24*60*60*1000;
	
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	public static final String PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";

	public static final String FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";

	public static final String TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";

	public static final String DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";

	public static final String TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

	/**
	 * Only takes effect when FILENAME is not the empty string.
	 */
	public static final String SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	public static final String STATUS=EXTRA_PREFIX+"extra.STATUS";

	/**
	 * Static, so the playlist stays available across service instances in the same process. Expand
	 * and save both start from it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and save. onStartCommand and onDestroy read it from the main thread
	 * to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request and never reset, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	public Audio468827_PlaylistManager() {
		super("Audio468827_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				 Audio468827_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. A failure sets ERROR_LOADING; on cancel the caller's LOADING
	 * stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist=null;
		loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				long loadStart=System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled()&&!loader.isFailed()) {
					// Example: with loadStart 10,000 and lastModified 4,000, the age is 6,000, so
					// a max of 5,000 marks the file STALE. A negative age, where the file is newer
					// than the load start, is also treated as stale.
					long age=loadStart-loader.lastModified;
					if (maxAgeMillis>0L&&(age<0||age>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					loadedPlaylist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about playlists that loaded fresh.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				// A stored string that is not an enum name makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null&&filename!=null&&!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader that does the writing. Storing it in the field lets
			// onDestroy see it, though onDestroy skips cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME, filename);
				broadcastManager
						.sendBroadcast(broadcastIntent);
				// Returning here skips the error path below, which is reached only on bad input or
				// an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast is sent; onCreate runs before the first intent is
		// handled.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is running is left to finish. Only a load, or an expansion, that is pending
		// or running gets cancelled.
		if (status!=PlaylistStatus.SAVING) {
			if (loader!=null) {
				if (loader.isPending()||loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander!=null) {
			if (expander.isPending()||expander.isRunning()) {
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
				// Saved before the extras are checked, so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				final long maxAgeMillis=intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist=null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					loadedPlaylist=loadPlaylist(filename, maxAgeMillis);
				}
				// Catches a cancel that arrived during the load, or a flag still set by an earlier
				// cancel on this instance.
				if (cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist changes only when a load succeeds.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(
								broadcastIntent);
					}

					return;
				} else {
					// Failure message
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastManager
							.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Saved before anything else, so isExpanding and isSavingOrExpanding report true
				// during the expansion.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist=null;
				if (playlist != null) {
					playlistId=playlist.id;
					int resFiles = intent.getIntExtra(
							FILES_RES_ID, 0);
					int resTitles = intent.getIntExtra(
							TITLES_RES_ID, 0);
					int resDescriptions = intent.getIntExtra(
							DESCRIPTIONS_RES_ID, 0);
					int resTrackTypes = intent.getIntExtra(
							TRACK_TYPES_RES_ID, 0);
					final String filename=intent.getStringExtra(FILENAME);
					// A null filename passes this test. savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)&&intent.getBooleanExtra(
							SAVE_AFTER_EXPANDING, false);
					// Checks the cancel flag before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title.
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
							if (expander != null) {
								String files[] = resources
										.getStringArray(resFiles);
								String titles[] = resources
										.getStringArray(resTitles);
								String descriptions[] = resources
										.getStringArray(resDescriptions);
								String trackTypes[] = resources
										.getStringArray(resTrackTypes);
								// The expander keeps the current playlist's details; the tracks
								// come from the resource arrays.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}

						}

					}
					// The expander may have been cancelled from onStartCommand while expand() was
					// running.
					if (expander!=null&&expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast is sent and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) { 
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);

						}
						// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Error message;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					// Error message
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the playlist currently held in memory, which may be null. savePlaylist
				// deals with that case.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename=intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent is still passed on to super, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action=intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued,
				// so onDestroy runs and cancels any loader or expander it finds active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

}
