/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. It reports each outcome through in-process local broadcasts and records
 * progress as a status persisted in private SharedPreferences. onHandleIntent dispatches on the
 * action: loading and saving go through Playlist.PlaylistLoader, and expansion goes through
 * Playlist.PlaylistExpander using string arrays taken from resources. The static currentPlaylist
 * is the shared state: a load sets it, an expansion reads and replaces it, and a save writes it
 * out. Cancel requests arrive through onStartCommand on the main thread and reach running work
 * through volatile fields. Static helpers read the stored status so other components can check
 * progress without binding to the service.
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

public class Audio468828_PlaylistManager extends IntentService {
    
    /**
     * Prefix shared by every action and broadcast name; getActionPrefix exposes it so a receiver
     * can match all of them. Extras use the separate BASE_EXTRA prefix.
     */
    private static final String BASE_AUDIO_ACTION = "com.dev.app.hani.chakir.Audio468828.PlaylistManager.";
    
    /**
     * Private preferences file whose only entry is STATUS_TOKEN, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFERENCES_NAME = "com.dev.app.hani.chakir.Audio468828.PlaylistManager";
    
    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it takes effect at once instead of
     * waiting behind queued work.
     */
    public static final String ACTION_CANCEL = BASE_AUDIO_ACTION + "action.CANCEL";
    
    public static final String ACTION_EXPAND = BASE_AUDIO_ACTION + "action.EXPAND";
    
    public static final String ACTION_LOAD = BASE_AUDIO_ACTION + "action.LOAD";
    
    public static final String ACTION_SAVE = BASE_AUDIO_ACTION + "action.SAVE";
    
    private static final String BASE_BROADCAST = BASE_AUDIO_ACTION + "broadcast.";
    
    /**
     * Carries EXTRA_STATUS holding the status name, plus EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID
     * when they are known.
     */
    public static final String ACTION_BROADCAST_ERROR = BASE_BROADCAST + "ERROR";
    
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST + "PLAYLIST_EXPANDED";
    
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST + "PLAYLIST_LOADED";
    
    /**
     * Sent when a load ends without a cancellation but also without a playlist; EXTRA_STATUS gives
     * the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST + "PLAYLIST_NOT_LOADED";
    
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST + "PLAYLIST_SAVED";
    
    private static final String BASE_EXTRA = "com.dev.app.hani.chakir.PlaylistManager.extra";
    
    /**
     * This and the other *_RES_ID extras are string-array resource ids read by ACTION_EXPAND; each
     * is read with a default of 0 when absent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA + ".DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_FILES_RES_ID = BASE_EXTRA + ".FILES_RES_ID";
    
    public static final String EXTRA_FILENAME = BASE_EXTRA + ".FILENAME";
    
    /**
     * Zero or negative disables the age check; when absent, onHandleIntent uses a one-day default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA + ".MAX_AGE_MILLISECS";
    
    public static final String EXTRA_PLAYLIST_ID = BASE_EXTRA + ".PLAYLIST_ID";
    
    public static final String EXTRA_TITLES_RES_ID = BASE_EXTRA + ".TITLES_RES_ID";
    
    public static final String EXTRA_STATUS = BASE_EXTRA + ".STATUS";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA + ".TRACK_TYPES_RES_ID";
    
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA + ".SAVE_AFTER_EXPANDING";
    
    private static final String STATUS_TOKEN = "STATUS";
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible there.
     */
    private volatile boolean cancelled;
    
    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel the expander while
     * the worker thread uses it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Replaced for every load and save, so it always refers to the most recent file operation,
     * which is the one a cancel targets.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate; every broadcast from this service goes through it, so receivers must
     * register with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
	 * The playlist most recently loaded or expanded by this service (if any).
	 */
    private static Playlist currentPlaylist;
    
    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio468828_PlaylistManager()
    {
        super("Audio468828_PlaylistManager");
        
    }
    
    /**
	 * Constructs an Intent for loading the playlist from the specified file.
	 */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent that targets this service class, with ACTION_LOAD as its action.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio468828_PlaylistManager.class);
        
        i.putExtra(EXTRA_FILENAME, filename);
        
        // A max age of 0 turns off the staleness check; it is set explicitly because an absent
        // extra would mean one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return i;
    }
    
    /**
	 * Loads the playlist contained in the specified file.  Returns null if the file could not be
	 * loaded or if it is older than maxAgeMillisecs (when maxAgeMillisecs is positive).
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null for a failure, a stale file or a cancellation; only a fresh load assigns it.
        Playlist playlist = null;
        
        // Stored in the field before loading starts, so onStartCommand or onDestroy can cancel
        // this load while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null)
        {
            try
            {
                // Captured before load runs, so the age is measured against the time loading
                // started.
                long now = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                // The loader can report failure without throwing, so its flag is checked as well
                // as the exceptions below.
                if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                
                // If the loader is cancelled, no status is set here and null is returned. The
                // status stays LOADING unless onHandleIntent detects the cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // Worked example with maxAgeMillisecs 86,400,000: now 1,000,000,000 and
                    // lastModified 950,000,000 give age 50,000,000, which is fresh; a negative
                    // age, meaning the file time is later than now, counts as stale.
                    long age = 0;
                    
                    if (maxAgeMillisecs > 0)
                    {
                        age = now - playlistLoader.lastModified;
                    }
                    else
                    {
                        age = 0;
                    }
                    
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                    {
                        // The playlist is built only when it is fresh, and AudioService is told
                        // about it before onHandleIntent sends the loaded broadcast.
                        playlist = playlistLoader.createPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        //
                        // Signal stale playlist...
                        //
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                
                e.printStackTrace();
            }
        }
        
        return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Takes a context parameter so components other than this service can read the status it
        // persisted.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        
        if ((preferences != null) && preferences.contains(STATUS_TOKEN))
        {
            // The stored string is an enum name written by setStatus, so valueOf maps it back to
            // the constant.
            String statusString = preferences.getString(STATUS_TOKEN, PlaylistStatus.UNKNOWN.name());
               
            status = PlaylistStatus.valueOf(statusString);
        }
        
        return status;
    }

    /**
     * @return the prefix of this service's action and broadcast names
     */
    public static String getActionPrefix()
    {
        return BASE_AUDIO_ACTION;
    }
    
    /**
     * Lets other components install the playlist that ACTION_EXPAND and ACTION_SAVE act on; the
     * field is static, so it outlives any single service instance.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // When any guard fails, control falls through to ERROR_SAVING and an error broadcast that
        // carries the filename.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            // While SAVING is stored, isSavingOrExpanding returns true and onDestroy leaves the
            // loader running.
            setStatus(PlaylistStatus.SAVING);
            
            // A loader that wraps the given playlist for writing; it is kept in the field like a
            // loading loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                    // Returning here skips the error path below, which runs for bad arguments and
                    // for I/O failures alike.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename,null);
    }
    
    /**
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because broadcastError and the not-loaded broadcast read it
        // right after this call.
        this.status = status;
        
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString(STATUS_TOKEN, status.name());
                
                // commit writes synchronously, so the new value is stored by the time setStatus
                // returns and readStatus calls made later see it.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Broadcasts the current status as an error, with the filename and playlist id if given.
     */
    private void broadcastError(String playlistFilename, String id)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Reads the status field, so callers must call setStatus before broadcastError for the
        // broadcast to carry the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (playlistFilename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        
        if (id != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns whatever the last load, expansion or setCurrentPlaylist left; this is null until one
     * of them stores a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * @param context
     * @return true iff the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted value rather than an instance field, so it works without a reference
        // to the running service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param context
     * @return true iff the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        // EXPANDING also counts as loading. isSavingOrExpanding counts it as well, because an expansion may
        // end with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * @param context
     * @return true iff the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        // A save run by an expansion stores SAVING itself, but EXPANDING is included so that the
        // whole expand-then-save step counts.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast needs this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is not cancelled, so the file write can finish;
        // the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                // Cancels the loader by setting its state field directly.
                playlistLoader.state =(Playlist.PlaylistLoader.LoaderState.CANCELLED);
            }
        }
        
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so even a missing filename passes through
                // LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // 24*60*60*1000 is 86,400,000 ms, which fits in an int before it is widened to
                // long.
                long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // Default max age is 1 day..
                
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, ageMillisecs);
                    
                    // Checked before the result, so a cancellation takes precedence even over a
                    // playlist that was already built and handed to AudioService.
                    if (cancelled ||
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename,null);
                    }
                    else if (playlist != null)
                    {
                        //
                        // If the playlist was loaded, notify listeners.
                        //
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio468828_PlaylistManager.currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            
                           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Notify listeners that no playlist was loaded...
                        
                        Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Whatever status loadPlaylist left, such as STALE or NOT_FOUND, tells
                        // receivers why no playlist arrived.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty filename is handled as a load error, with no attempt to read
                    // a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename,null);
                }
        	}
            else if (ACTION_EXPAND.equals(action))
            {
                // Set first, so isExpanding and isLoadingOrExpanding report true for the whole
                // expansion, including an optional save.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one the result is ERROR_EXPANDING with no id.
                Playlist playlist = Audio468828_PlaylistManager.currentPlaylist;
                
                if (playlist != null)
                {
                    // Saved here so the later branches can broadcast the id even when no expanded
                    // playlist was produced.
                    String playlistId = playlist.id;
                    
                    Playlist expandedPlaylist = null;
                    
                    // getStringArray below needs valid array ids, so callers must supply all four
                    // of these extras.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // An empty filename turns off saving whatever the flag says; the flag itself
                    // defaults to false.
                    boolean saveAfterExpansion = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Handles a cancel that arrived before expansion began, so no expander is
                    // created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlist.id);
                        
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        
                        if (resources != null)
                        {
                           // The expander gets the id and title here, and the fields copied below
                           // carry over the rest of the source playlist's settings.
                           playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                                                           playlist.title);
                           
                           if (playlistExpander != null)
                           {
                               // The arrays are passed to expand in this order: files, titles,
                               // descriptions, track types.
                               String[] audioFiles = resources.getStringArray(filesResId);
                               
                               String[] audioTitles = resources.getStringArray(titlesResId);
                               
                               String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                               
                               String[] trackTypes = resources.getStringArray(trackTypesResId);
                               
                               playlistExpander.description = playlist.description;
                               playlistExpander.playlistMode = playlist.playlistMode;
                               playlistExpander.repeatMode = playlist.repeatMode;
                               playlistExpander.ownerClassName = playlist.ownerClassName;
                               
                               // expand returns a builder, and build() produces the new playlist.
                               expandedPlaylist = playlistExpander.expand(audioFiles,
                                                                          audioTitles,
                                                                          audioDescriptions,
                                                                          trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancellation during expansion takes precedence over any playlist it
                    // produced.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Status first, then AudioService, then the broadcast, so receivers see
                        // EXPANDED and a player that already holds the playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        //
                        // If the expanded playlist exists, notify listeners.
                        //
                        if (expandedPlaylist != null)
                        {
                           Intent broadcastIntent = new Intent();
                           
                           broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                           
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           
                           // Replaces the shared playlist, so any later ACTION_SAVE or
                           // ACTION_EXPAND works on the expanded version.
                           Audio468828_PlaylistManager.currentPlaylist = expandedPlaylist;
                           
                           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                           
                           broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Runs after the expanded broadcast; savePlaylist then moves the status to
                        // SAVED or ERROR_SAVING, which becomes the final stored status.
                        if (saveAfterExpansion)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached when resources or the expander gave no playlist; the broadcast
                        // still carries the source playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                }
             }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; with no current playlist or no filename
                // it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	//
            	// Cancellation is handled in onStartCommand.
            	//
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread for each startService call before the intent is
        // queued, so a cancel reaches work that is already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            
            if (playlistLoader != null)
            {
                // Mirrors onDestroy by marking the loader cancelled through its state field.
                playlistLoader.state =(Playlist.PlaylistLoader.LoaderState.CANCELLED);
            }
            
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            
            // stopSelf leads to onDestroy, which runs the same loader and expander cancellation
            // checks again.
            this.stopSelf();
        }
        
        // super still queues the cancel intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
     }
}
