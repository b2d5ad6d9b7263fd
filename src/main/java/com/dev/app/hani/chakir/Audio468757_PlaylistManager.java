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
 * Manages playlists: loads a playlist from internal storage, expands the current playlist from string array
 * resources and saves the current playlist to internal storage. It is driven through <code>Intent</code>s:
 * 
 * <ul>
 * <li>To load a playlist from internal storage, use <code>
 * startService(Audio468757_PlaylistManager.createLoadIntent(this, saveFileName))</code>
 * <li>To expand the current playlist, send the "expand" action with the resource ids of the files, titles,
 * descriptions and track types arrays; set the "save after expanding" extra and a file name to save it once expanded
 * <li>The "save" action saves the current playlist, the "cancel" action stops any running work
 * </ul>
 */
public class Audio468757_PlaylistManager extends IntentService {
	// -----------------------
	// Constants
	// -----------------------

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Parameters
	private static final String EXTRA_PREFIX = "com.dev.app.hani.chakir.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so senders and receivers must use these
	 * constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Key of the persistently stored status code
	static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
	
    /**
     * Also the SharedPreferences file name that holds the status, so renaming it changes every
     * action and broadcast string and orphans the stored status.
     */
    private static final String AUDIO_PLAYLISTMANAGER_NAME = "com.dev.app.hani.chakir.Audio468757.PlaylistManager";

	// -----------------------
	// Fields
	// -----------------------

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Internal loader object
	private volatile Playlist.PlaylistLoader loader;
	// Internal playlist expander object
	private volatile Playlist.PlaylistExpander expander;
	// Broadcaster object
	private LocalBroadcastManager localBroadcaster;
	// Cancel flag
	private volatile boolean cancelled;
	// Current playlist 
	private static Playlist currentPlaylist;

	// -----------------------
	// Constructor
	// -----------------------

	public Audio468757_PlaylistManager() {
		// Name of the IntentService worker thread; intents are handled one at a time, in arrival
		// order.
		super("Audio468757_PlaylistManager");
	}

	// -----------------------
	// Getters
	// -----------------------

	// Get custom action prefix
	public static String getActionPrefix() {
		return AUDIO_PLAYLISTMANAGER_NAME + ".";
	}

	// Get current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Check if it's busy loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		// Reads the persisted status, so it works from any component of the process without a
		// running service instance.
		PlaylistStatus statusCode = readStatus(wrapper);
		return (statusCode == PlaylistStatus.LOADING || statusCode == PlaylistStatus.EXPANDING);
	}

	// Check if it's busy saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus statusCode = readStatus(wrapper);
		return (statusCode == PlaylistStatus.SAVING || statusCode == PlaylistStatus.EXPANDING);
	}

	// Check if it's busy expanding
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	// Read status code
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Read status code from persistent storage
		PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(AUDIO_PLAYLISTMANAGER_NAME,
				Context.MODE_PRIVATE);
		if( settings != null && settings.contains(PREF_PLAYLIST_MANAGER_STATUS) ) {
			String statusStr = settings.getString(PREF_PLAYLIST_MANAGER_STATUS, statusCode.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, for example after a rename.
			statusCode = PlaylistStatus.valueOf(statusStr);
		}
		// Return status code
		return statusCode;
	}

	// -----------------------
	// Setters
	// -----------------------

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// -----------------------
	// Intent factories
	// -----------------------

	// Create load intent
	static Intent createLoadIntent(Context packageCtx, String saveFileName) {
		// Explicit component intent, so only this service receives it.
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				packageCtx, Audio468757_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, saveFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist; the 24-hour default
		// applies only when the extra is missing.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	// -----------------------
	// Instance methods
	// -----------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set up broadcaster
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader busy saving is left alone here, so an in-progress save is not marked cancelled by
	 * destruction; only an explicit cancel marks it.
	 */
	@Override
	public void onDestroy() {
		// Cancel any ongoing background tasks
		if ( status != PlaylistStatus.SAVING &&
			 loader != null && (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		// Call superclass
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and leaves the status unchanged.
		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				// Signal that a "load" operation has started
				setStatus(PlaylistStatus.LOADING);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24*3600*1000 = 86,400,000 ms, which still fits in an int before widening to
				// long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
				// An empty or missing name fails before any file access; the error broadcast then
				// carries no file name.
				if ( saveFileName == null || "".equals(saveFileName) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(saveFileName, null);
				} else {
					// Load playlist from storage
					Playlist playlist = loadPlaylist(saveFileName, maxAge);
					// Cancellation wins even if a playlist was read, so a cancelled load is never
					// broadcast as loaded.
					if ( cancelled || (loader != null && loader.isCancelled()) ||
						 (expander != null && expander.isCancelled()) ) {
						// Update status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(saveFileName, null);
					} else {
						if ( playlist != null ) {
								// Broadcast loaded playlist
								if ( playlist != null ) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is replaced only on a successful load.
									currentPlaylist = playlist;
									broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									localBroadcaster.sendBroadcast(broadcastIntent);
								}
						} else {
							// Broadcast that we couldn't load the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries NOT_FOUND, STALE or ERROR_LOADING, also when the loader reported
							// an error without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				// Signal that an "expand" operation has started
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot the static field so a concurrent setCurrentPlaylist cannot change the
				// source mid-expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if ( sourcePlaylist != null ) {
					String playlistId = sourcePlaylist.id;
					// Get playlist parameters from intent
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(saveFileName)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Expand the playlist from resource arrays
					Playlist playlist = null;
					if ( cancelled ) {
						// Update status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if ( sourcePlaylist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							// Expand playlist
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if ( expander != null ) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// Local copy, so the volatile field is read once for the whole
								// expansion.
								Playlist.PlaylistExpander activeExpander = expander;
								// Copy the playlist's properties to the expander
								activeExpander.author = sourcePlaylist.author;
								activeExpander.category = sourcePlaylist.category;
								activeExpander.description = sourcePlaylist.description;
								activeExpander.artwork = sourcePlaylist.artwork;
								playlist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel from onStartCommand that arrived while expand was running.
					if ( expander != null && expander.isCancelled() ) {
						// Update status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if ( playlist != null ) {
							// Update status
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the audio service
							AudioService.onPlaylistExpanded(
									playlist);
							// Broadcast the expanded playlist
							if ( playlist != null ) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source before any save, so a
								// later "save" action writes the expanded one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(broadcastIntent);
							}
							// Save if we need to
							if ( saveAfterExpanding ) {
								// Saving overwrites EXPANDED with SAVED or ERROR_SAVING, so that
								// is the final status of an expand-and-save.
								savePlaylist(playlist, saveFileName);
							}
						} else {
							// Signal error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Update status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				// Signal that an "save" operation has started
				setStatus(PlaylistStatus.SAVING);
				// Save current playlist to internal storage
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if ( ACTION_CANCEL.equals(action) ) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, so a cancel
	 * takes effect now instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if there are any "cancel" calls
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			// Cancel and quit
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			// Stopping the service discards queued intents that have not started yet.
			stopSelf();
		}
		// Defer to superclass
		return super.onStartCommand(intent, flags, startId);
	}

	// Save playlist to internal storage
	private void savePlaylist(Playlist playlist, String saveFileName) {
		// A null playlist or a null or empty name skips saving and reports ERROR_SAVING.
		if ( playlist != null && saveFileName != null && !"".equals(saveFileName) ) {
			// Signal that we've started saving
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist to internal storage
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader == null ) { return; }
			try {
				loader.save(this, saveFileName);
				// Signal that saving is complete
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that saving is complete
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
				localBroadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ex) {
				// An I/O failure falls through to ERROR_SAVING.
				ex.printStackTrace();
			}
		}
		// We only get here if we were unsuccessful
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFileName, null);
	}

	// Load playlist from internal storage
	private Playlist loadPlaylist(String saveFileName, long maxAge) {
		// Load the file
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long tNow = System.currentTimeMillis();
				loader.load(this, saveFileName);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if ( loader.isCancelled() || loader.isFailed() ) {
					return null;
				}
				long tFile = loader.lastModified;
				// A timestamp in the future also counts as stale. Example: maxAge 86,400,000 and a
				// file 90,000,000 ms old gives STALE.
				if ( maxAge > 0 && (tNow - tFile < 0 || tNow - tFile > maxAge) ) {
					// File is present but too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(
                        playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// We only get here if we were unsuccessful
		return null;
	}

	// Update in-memory status variable and save to persistent storage
	private void setStatus(PlaylistStatus status) {
		// Update status variable
		this.status = status;
		// Write status code to persistent storage
		SharedPreferences settings = getSharedPreferences(AUDIO_PLAYLISTMANAGER_NAME,
				MODE_PRIVATE);
		if( settings != null ) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if( settingsEditor != null ) {
				settingsEditor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				settingsEditor.commit();
			}
		}
	}

	// Broadcast error message to caller
	private void broadcastError(String saveFileName, String playlistId) {
		// Broadcast the error with the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so setStatus must be called before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so receivers must handle a missing file name or playlist id.
		if ( saveFileName != null ) {
			broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
}
