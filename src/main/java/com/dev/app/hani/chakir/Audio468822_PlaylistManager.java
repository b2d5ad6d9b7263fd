package com.dev.app.hani.chakir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, used to load a playlist from file, expand it into a
 * Playlist and save it. Helper methods make it easy to broadcast notifications about the success or failure
 * of these actions.
 */
public class Audio468822_PlaylistManager extends IntentService {

	// Internal processing status maintained and reported by this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static String getActionPrefix() {return "com.dev.app.hani.chakir.Audio468822.PlaylistManager.";}

	/**
	 * Shared by all instances. Set by a successful load or expand, and it is the input to
	 * ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio468822_PlaylistManager() {
		super("Audio468822_PlaylistManager");
	}


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
	    // at a time. A cancel queued behind a running load would only arrive after that load
	    // finished.
	    String action = null;
	    
        // Cancellation requested?
        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // Flag operation as cancelled
                cancelled = true;

                // Signal cancellation to loader, if running
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Signal cancellation to expander, if running
                if (expander != null) {
                    expander.cancel();
                }

                // Stop this service
                stopSelf();
            }
        }

		// The cancel intent is still queued, so it later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                // Load playlist from file. Note that loading may be
                // cancelled via ACTION_CANCEL
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day (86,400,000 ms). A value of 0 or less turns
                // the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // Default max age = 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Ensure operation is not cancelled before reporting it
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))  {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if(playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // This also covers a load that failed inside open, which sets
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                }
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpansion = false;
				Resources res = null;
				Playlist expandedPlaylist = null;
				Playlist unexpandedPlaylist = currentPlaylist;
				String playlistId = null;
				String filename = "";

				if(unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;

	                // All four resource ids must be supplied. Each defaults to 0, which is passed
	                // straight to getStringArray.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, unexpandedPlaylist.id);
					  return;
					} else {
						res = unexpandedPlaylist != null ? getResources() : null;
						if(res != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descrResId);
								final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;
								expander.author = unexpandedPlaylist.author;
								expander.artwork = unexpandedPlaylist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}

	                // Ensure operation is not cancelled
					if (expander != null && expander.isCancelled())  {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
					} else {
	                    if (expandedPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // AudioService is told before the broadcast. The broadcast also
	                        // replaces currentPlaylist with the expanded playlist.
	                        AudioService.onPlaylistExpanded(expandedPlaylist);
	                        broadcastPlaylistExpanded(expandedPlaylist);

	                        // Saving runs only after the expanded broadcast has been sent.
	                        if(saveAfterExpansion) {
	                            savePlaylist(expandedPlaylist, filename);
	                        }
	                    } else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistId);
	                    }
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // We don't know what the playlist ID was (since we didn't get one from the current playlist)
                }
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever is current: the last loaded or last expanded playlist. If
				// there is none, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
                // Should be handled in onStartCommand
			}
		}
	}

	/**
	 * Creates an Intent which loads a playlist from file in the background
	 * with this service.
	 * 
	 * @param context
	 *            Context in which to run the Audio468822_PlaylistManager
	 * @param filename
	 *            Name of file to load playlist from
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context,
                Audio468822_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check, so loads started through this intent always read
		// the file if it exists.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Note: Ignore age check by setting max age to 0
		return i;
	}

	/**
	 * Load a playlist from file. Will not load playlist if the file is older
     * than maxAgeMillisecs, except if maxAgeMillisecs = 0 (in which
     * case age is always ignored).
	 * 
	 * @param filename
	 *            Name of file to load playlist from
     * @param maxAgeMillisecs
     *            Maximum age of the file in milliseconds
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
			    // The time is taken before open, so the file's age is measured from when the load
			    // started.
			    final long currentTimeMillis = System.currentTimeMillis();
				// The new loader is published before open, so a cancel from onStartCommand or
				// onDestroy can reach it while it runs.
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				
				// If loading was cancelled or failed, silently ignore it
	            if (loader.isCancelled() || loader.isFailed()) {
	                // Returns null without a broadcast here. The caller decides what to
	                // report.
	                return playlist;
	            }
	            
	            final long fileAgeMillisecs = currentTimeMillis - loader.lastModified;
	            // A file dated in the future gives a negative age and is treated as stale.
	            // Example: with the one-day default, a file written 25 hours ago has an age of
	            // 90,000,000 ms, which exceeds 86,400,000, so it is STALE.
	            if (maxAgeMillisecs <= 0 || fileAgeMillisecs <= maxAgeMillisecs && fileAgeMillisecs >= 0) {
	                playlist = loader.createPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                AudioService.onPlaylistLoaded(playlist);
	            } else {
	                // Ignore stale playlist
	                setStatus(PlaylistStatus.STALE);
	            }
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Saves a playlist to file.
	 * 
	 * @param playlist
	 *            playlist to save
	 * @param filename
	 *            Name of file to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			String playlistId = null;
	        broadcastError(filename, playlistId);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Reusing the loader field lets a cancel or onDestroy reach the writer while it runs.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (FileNotFoundException fnfe) {
					fnfe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		            String playlistId = null;
		            broadcastError(filename, playlistId);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					String playlistId = null;
					broadcastError(filename, playlistId);
				}
			}
		}
	}

	static final String ACTION_LOAD = "com.dev.app.hani.chakir.Audio468822.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dev.app.hani.chakir.Audio468822.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.dev.app.hani.chakir.Audio468822.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dev.app.hani.chakir.Audio468822.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.hani.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.hani.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_FILES_RES_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_ERROR = "com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_STATUS = "com.dev.app.hani.chakir.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.dev.app.hani.chakir.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status is kept both in memory and in shared preferences, so other components can query
	 * it through the static readers without binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPreferences = getSharedPreferences("com.dev.app.alex.morgan.Audio468822.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dev.app.alex.morgan.Audio468822.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The stored text must be the name of a PlaylistStatus constant, because valueOf
            // throws for any other string.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Broadcasts that a playlist has been successfully expanded.
	 * 
	 * @param playlist
	 *            a Playlist object
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is updated before sending, so receivers calling getCurrentPlaylist
			// see the expanded playlist. A null playlist sends nothing.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts that a playlist has been successfully saved.
	 * 
	 * @param filename
	 *            Name of file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a playlist has been successfully loaded.
	 * 
	 * @param filename
	 *            Name of file the playlist was loaded from
	 * @param playlist
	 *            the loaded playlist
     */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// currentPlaylist is updated before sending, so receivers calling getCurrentPlaylist
			// see the loaded playlist. A null playlist sends nothing and leaves currentPlaylist
			// unchanged.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts that a playlist has not been loaded.
	 * 
	 * @param filename
	 *            Name of file the playlist should have been loaded from
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// This reports the status set just before, such as NOT_FOUND, STALE or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a generic error.
	 * 
	 * @param filename
	 *            Name of the affected file, or null
	 * @param playlistId
	 *            ID of the affected playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Filename and id are added only when non-null, so receivers must expect either extra to
		// be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
		}
        if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onDestroy() {
        // Cancel any long running tasks which make the loader or expander busy
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
