/*
 * Shows an audio playlist in a RecyclerView and controls an AudioService with intents and a bound
 * connection, while keeping an AudioCacheService's per-track cache states in line with the files
 * on disk and with what is playing. The playlist is either built at once from resource arrays or
 * fetched through Audio468822_PlaylistManager, which loads a saved JSON file or expands the arrays
 * and answers with local broadcasts that the inner receivers turn into playlist, adapter and
 * control updates. Repeat and shuffle modes are kept in SharedPreferences and copied to both the
 * activity's playlist and the service's playlist. The track context menu opens info dialogs,
 * shares text, manages downloads, and sets ringtones after a chain of write-settings and storage
 * permission steps. Service bindings and broadcast receivers are set up in onStart and released in
 * onStop, so the UI is in step with the service only while the activity is started.
 */
package com.dev.app.hani.chakir;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player controls and as the track-click and context-menu
 * listener that PlaylistAdapter calls back into; both adapter roles are passed as "this" in
 * refreshPlaylistAdapter.
 */
public class Audio468822 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * Turns audio service broadcasts into control updates; onStart registers it with the
     * LocalBroadcastManager and onStop unregisters it, so broadcasts sent while the activity is
     * stopped are not seen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action is dropped unless the service holds a playlist whose id matches this
            // screen's playlist, so playback of some other list never changes these controls.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.dev.app.hani.chakir.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dev.app.hani.chakir.extra.STATE");
                intent.getIntExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the extra names no constant
                // and NullPointerException when the extra is missing, so the service must always
                // send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button at once, because playback is about to
                    // start, and resets the bar and time label to zero for the new track.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // statusText holds the last text passed to setTrackTitle; the title is
                        // blanked only when something other than the no_track placeholder is
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the current time and starts the blinker, which toggles the time
                    // label's visibility until stopBlinking is called by a later state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) blinkTask.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so that per-row playing or paused
                // markers match the service; recyclerView is set in onCreate before any receiver
                // is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is written to the bar and formatted by TimeFormatter in the
                // same unit the bar's max is set in by refreshPlaybackUi.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dev.app.hani.chakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            }
            else if ("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dev.app.hani.chakir.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track placeholder; a real text is still
                // blanked when the service has stopped and a real title is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    // if the player has stopped, the previous track title is cleared
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.dev.app.hani.chakir.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the current title in place; a present one
                // replaces it until the next title update.
                String errorMessage = intent.getStringExtra("com.dev.app.hani.chakir.extra.ERROR_MESSAGE");

                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests that this activity sends to
     * Audio468822_PlaylistManager, and applies the manager's current playlist to the screen and
     * the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old list: true when the service has none, or when hasSameId
                // matches the old list.
                boolean setPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Modes are read before the swap; preferences win, and only when they can't be
                // opened does the fallback read the old playlist, then the service, so the user's
                // choice survives the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist; null
                // means nothing was produced and the screen stays as it is.
                Playlist newPlaylist = Audio468822_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // the expander in the playlist manager will have needed to create a new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Passes the new list to the service, moving the service's current track to
                    // its matching index in the new list when the ids match.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written straight back with a SAVE request so the file
                    // carries the modes just applied.
                    savePlaylistFile();

                    // A service that had no playlist, or had the old one, is given the new list
                    // with its start position reset to zero.
                    if (setPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi does not restart the blinker, so a paused session of this
                    // list has it started again here.
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null) blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved file could not be used (for example it is older than the maximum age
                // sent with LOAD), so the list is rebuilt from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the loaded branch but skips saving, since the EXPAND request already
                // asked the manager to save after expanding, and skips refreshPlaybackUi.
                boolean setPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio468822_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // the expander in the playlist manager will have needed to create a new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner is removed after every expand result, even when the manager
                // produced no playlist.
                hideRefreshProgress();
            }
            else if ("com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dev.app.hani.chakir.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        // Only a failed expand clears the spinner that expandPlaylist showed; load
                        // and save errors leave the screen unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results; neither the success nor the error action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.dev.app.hani.chakir.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Background pass over the playlist that brings each known cache entry in line with the files
     * on disk and with the service's playback, returning whether anything changed; the activity
     * field must be set before execute, as cacheServiceConnection does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio468822 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the UI thread and reads the activity's playlist and service fields
            // directly.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is touched and
            // false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheOn = CachePolicy.isCacheEnabled();
                boolean autodownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, nowPlaying is the placeholder from
                    // AudioItem.empty(), so isNowPlaying is computed against that placeholder
                    // rather than a real track.
                    boolean isSamePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked each pass so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;

                        boolean isNowPlaying = item.isSameItem(nowPlaying);

                        // Only entries the cache service has already loaded are checked; unknown
                        // URLs get no cache state change.
                        if (activity.audioCacheService.isLoaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A cached entry loses its flag when caching is off or its file is
                            // gone, e.g. a file deleted outside the app.
                            if (cacheItem.cached)
                            {
                                if (!(cacheOn && activity.isCachedFileFound(cacheItem.path)))
                                {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheOn && activity.isCachedFileFound(cacheItem.path))
                                    activity.audioCacheService.setCached(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto download on, QUEUED entries are sent to the download queue
                            // again, but only for remote tracks that are not live streams.
                            if (autodownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !isNowPlaying))
                            {
                                // the cache entry claims to be playing, but it really isn't
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track takes its state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused; a stopped service leaves
                        // the entry as it is.
                        if (isSamePlaylist && isNowPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(url,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; playback states are left
                    // alone because there is nothing to compare them with.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        if (activity.audioCacheService.isLoaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                // continue skips the change flag when the cached entry is still
                                // backed by its file.
                                if (cacheOn && activity.isCachedFileFound(cacheItem.path)) continue;
                                activity.audioCacheService.setCached(url, false);
                            }
                            else
                            {
                                // Entries that are neither cached nor DOWNLOADED are skipped here,
                                // so their states are not touched.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (cacheOn && activity.isCachedFileFound(cacheItem.path))
                                    activity.audioCacheService.setCached(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boxed result reaches onPostExecute through AsyncTask's untyped Object parameter.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object param)
        {
            // Runs on the UI thread; the adapter is redrawn only when the pass changed an entry
            // and the task was not cancelled by onStop.
            Boolean changed = (Boolean) param;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    /**
     * -1 until onCreate resolves the app name resource; the share texts fall back to that app name
     * when a track yields no text.
     */
    int appTitleRes = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheTask;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to tell a placeholder
     * from a real title, and saved across recreation.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These info strings are filled by fillStreamInfo or by the info callbacks and read by
     * onPrepareDialog when dialog 2 is shown; empty or null ones hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3) and read by onPrepareDialog case
     * 3, cleared when the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader, so cancelling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * onPrepareDialog compares each live stream's URI with it before fetching; volatile so a write
     * made on any thread is seen by the UI thread's check.
     */
    volatile String lastBadStreamUri;

    /**
     * True when the resource arrays describe an expandable list; then the list goes through the
     * manager's load and expand cycle, is saved on stop, and is reloaded on restart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * The toolbar refresh item, or null when onCreateOptionsMenu removed it; the spinner methods
     * change its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner is wanted but could not be shown yet because the menu did not exist.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh action in the menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be open; the OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    ////////////////////////////////////////////////////////////////////////////////////

    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode it remembers which ringtone action and which track wait
     * for a permission or settings result; -1 means nothing is pending, and every outcome resets
     * both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Request codes for requestPermissions, routed back through onRequestPermissionsResult; 50 is
     * used only for the write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_SAVE_FOR_RINGTONE = 1;
    private static final int PERMISSION_SAVE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_SAVE_FOR_ALARM = 3;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Sent to SetRingtoneService as the type extra; the values equal RingtoneManager's
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * 86,400,000 ms is 24 hours, the oldest a saved playlist file may be for LOAD to accept it.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Group ids in the track context menu; the item id of each entry is the track index.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;

    /**
     * Set in onCreate and assumed non-null by the receivers, playTrack and refreshPlaybackUi.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    ////////////////////////////////////////////////////////////////////////////////////

    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Service obtained from the binder; onDestroy drops it, and an unbind does not clear it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection; serviceStarting covers the time between a bind
     * request and onStop, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private AudioCacheService audioCacheService;
    /**
     * Set true when the bind is requested, not when it connects, so repeated onStart calls do not
     * bind again.
     */
    private boolean cacheBound;
    private CacheHandle cacheHelper;

    ////////////////////////////////////////////////////////////////////////////////////

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    ////////////////////////////////////////////////////////////////////////////////////

    private Toast toast = null;

    /**
     * Gate which entries onCreateTrackContextMenu adds and which onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    ////////////////////////////////////////////////////////////////////////////////////

    private int accentColor = -536870913;
    /**
     * Initial colours; applyThemeColors overwrites both in onCreate and again whenever the toolbar
     * swatch is ready.
     */
    private int tintColor = -536870913;

    ////////////////////////////////////////////////////////////////////////////////////

    private Playlist.RepeatMode getRepeatMode()
    {
        // With preferences available the stored name wins and OFF is the default, so the fallback
        // below runs only when the preferences can't be opened; a stored name matching no constant
        // makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Sets the mode on the service and the activity's playlist, updates the icon, and stores the
     * name with a synchronous commit; the menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as default; a stored name matching no constant
     * makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null) mode = playlist.playlistMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SHUFFLE reshuffles the activity's list and, when hasSameOrder reports a different order, the
     * service's list too; without an activity list the service's list is always shuffled.
     * SEQUENTIAL only changes the mode on both lists.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) playlist.shuffle();
        }
        Playlist p = null;
        if (audioService != null) p = audioService.getPlaylist();
        if (p != null)
        {
            p.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean shuffle = true;

                if (playlist != null) shuffle = !p.hasSameOrder(playlist);

                if (shuffle) p.shuffle();
            }

        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private void savePlaylistState()
    {
        // Stores the first fully visible row (0 when none is, since the layout manager returns
        // -1), plus the player state and current track, in this activity's own preferences file;
        // refreshPlaylistAdapter scrolls back to listIndex.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view can't be found, so later placeholder checks
     * still see the new text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Views are looked up lazily because onStop clears some references and layouts may lack a
     * view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)  totalTimeView.setText(text);
    }

    /**
     * One Toast is reused, so quick repeated taps change the shown text instead of queuing
     * separate toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null value that differs from lastBadStreamUri; while lastBadStreamUri is null every
     * non-null value counts as new.
     */
    private boolean isNotLastBadStream(String uri)
    {
        return (uri != null) && (lastBadStreamUri == null || !uri.equals(lastBadStreamUri));
    }

    /**
     * The pause button shows only when playing is requested and the service holds this list; e.g.
     * while another list plays, this screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean show = playing && isCurrentPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a list whose id matches this one, in any playback state;
        // false without a service or a playlist.
        if (audioService != null && playlist != null)
        {
            Playlist p = audioService.getPlaylist();
            return playlist.hasSameId(p);
        }

        return false;
    }

    /**
     * The stored path is resolved through the cache service's getPath before the file check; a
     * null or empty path counts as missing.
     */
    private boolean isCachedFileFound(String cachedPath)
    {
        return audioCacheService != null && cachedPath != null && cachedPath.length() > 0
                && new File(audioCacheService.getPath(cachedPath)).exists();
    }

    /**
     * Both callers assign the field first and pass it, so isEqualTo compares the service's list
     * with the new one. When they differ but share an id, the current index is carried over: kept
     * if it still matches the service's track, else looked up by item then URI; e.g. a track at
     * index 3 found at index 5 in the new list makes 5 current. A different id returns early and
     * the service keeps its list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.syncState();
                if (!current.isEqualTo(playlist))
                {
                    if (!current.hasSameId(newPlaylist)) return;

                    // carry the currently playing track over to the new playlist
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist goes to the manager through its static current playlist; the intent carries
     * only the file name.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.dev.app.hani.chakir.Audio468822.PlaylistManager.action.SAVE", null,
                this, Audio468822_PlaylistManager.class);

        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468822_playlist.json");
        Audio468822_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The value is sent as the file's maximum age; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long delayInMillis)
    {
        Intent intent = new Intent("com.dev.app.hani.chakir.Audio468822.PlaylistManager.action.LOAD", null,
                this, Audio468822_PlaylistManager.class);

        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468822_playlist.json");
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", delayInMillis);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the current modes, parks it in the manager, and sends the
     * resource array ids so the manager fills in the tracks and saves afterwards; the spinner
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dev.app.hani.chakir.Audio468822.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio468822_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.resourcePath = "Audio468822/playlist_896953_532887_468822";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio468822_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468822_track_files);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468822_track_titles);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio468822_track_descriptions);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio468822_track_types);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468822_playlist.json");
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;
            // SEQUENTIAL resets the drawable and uses the plain tint; SHUFFLE keeps the drawable
            // and uses the accent; any other mode resets and tints then returns early.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            int color;
            // OFF and ALL_TRACKS use the plain repeat drawable, ONE_TRACK the repeat-one drawable;
            // only OFF is tinted with the plain tint, the others end with the accent filter
            // applied after the switch.
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Group ids for cache and playback actions, decoded in onContextItemSelected where the item id
     * is the track index.
     */
    final static private int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    final static private int MENU_GROUP_DOWNLOAD = 12;
    final static private int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    final static private int MENU_GROUP_PLAY = 14;
    final static private int MENU_GROUP_RESUME = 15;
    final static private int MENU_GROUP_PAUSE = 16;
    final static private int MENU_GROUP_STOP = 17;
    final static private int MENU_GROUP_RESET = 18;
    final static private int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Group for the info entry, kept apart from the ringtone and share groups 1 to 4.
     */
    final static private int MENU_GROUP_SHOW_INFO = 6;

    private static String getEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps one of the three ringtone types to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int action)
    {
        int id = 0;

        switch (action)
        {
            case RINGTONE_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + action);
        }

        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type; each failure shows its own toast. When all pass,
     * SetRingtoneService gets the item, folder and type, and its result arrives at
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringToneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            Playlist p = playlist;
            if (p != null)
            {
                AudioItem item = p.isValidIndex(index) ? p.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringToneType == RINGTONE_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_FOLDER", p.folder);
                            intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_TYPE", ringToneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringToneType));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier versions grant the permission at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Stores the pending request, then asks for storage permission, either after a rationale
     * dialog or directly, and returns; the grant comes back in onRequestPermissionsResult. When
     * already granted, the ringtone is set at once and the pending state cleared.
     */
    private void requestStoragePermission(int requestCode, int pendingIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = pendingIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The positive button makes the real request with the stored code; any
                        // other button drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio468822.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            return;
        }

        switch (requestCode)
        {
            case PERMISSION_SAVE_FOR_ALARM:
                setRingtone(pendingIndex, RINGTONE_TYPE_ALARM);
                break;
            case PERMISSION_SAVE_FOR_NOTIFICATION:
                setRingtone(pendingIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case PERMISSION_SAVE_FOR_RINGTONE:
                setRingtone(pendingIndex, RINGTONE_TYPE_RINGTONE);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog uses the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dlg.show();
    }

    /**
     * Asks the user to open the system write-settings screen for this package; its return lands in
     * onActivityResult under code 50, which resumes the stored request.
     */
    private void requestSettingsPermission(int requestCode, int pendingIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = pendingIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI must name this app's own package so the screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.dev.app.hani.chakir"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Builds the stream info shown in dialog 2. With metadata, the title becomes the item title, a
     * blank line and the song title (e.g. "Radio" and "Tune" give "Radio", empty line, "Tune"),
     * and the station block holds five lines: status, listeners, peak, max and bitrate. Artist,
     * album and year are always blanked for streams.
     */
    private void fillStreamInfo(AudioItem item, TrackInfo info)
    {
        String shoutcastData;
        // != is an identity comparison with the object TrackInfo.empty() returns.
        if (info != null && info != TrackInfo.empty())
        {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    (item.title + lineBreak + lineBreak + info.getSongTitle()) : item.title;

            // Any non-zero status counts as online.
            String online = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String listeners =
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
            String peak =
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
            String only =
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners);
            String bitrate =
                    getString(R.string.metadata_bitrate,
                            info.bitrate);

            shoutcastData = online + lineBreak + listeners + lineBreak;
            shoutcastData += peak + lineBreak + only + lineBreak;
            shoutcastData += bitrate;
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastData = "";
        }
        trackInfoShoutcast = shoutcastData;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Blanks the six track-info fields before a helper callback fills them.
     */
    static void clearTrackInfo(Audio468822 activity) {
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = activity.trackInfoDescription = "";
    }

    /**
     * The info dialog opens at its top.
     */
    static void resetTrackInfoScroll(Audio468822 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The track-info request is over: no loader and no pending item are left.
     */
    static void finishTrackInfoLoading(Audio468822 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Clears the loader state at once, then does the dialog work on the handler's thread; the
     * Handler was created with the activity, so that is the thread the activity was built on.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dropping dialog 3 means the next showDialog(3) rebuilds it and runs
                    // onPrepareDialog again, which starts a new fetch.
                    Audio468822.this.removeDialog(3);
                    fillStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog every time, which reads the trackInfo
                    // fields just filled.
                    showDialog(2);

                    isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * Sets the current index, takes the item from the adapter, hands this playlist to the service
     * with auto play off, and sends a play intent with the index. Nothing happens without an item
     * or a service object.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;

            // The service object can be known while the connection is gone (onServiceDisconnected
            // keeps it), so the same intent is used to bind again; otherwise the controls refresh
            // at once.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // update the UI
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
                // The settings screen's result code is not used; canWrite is checked again
                // instead, and only then does the flow go on to the storage permission step.
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Links this activity to the audio service and reconciles playlists once connected.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // get() on the reference may give null, which the checks below and refreshPlaybackUi
            // allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null) blinkTask.start();
            }

            // An empty or missing service list is replaced by ours; a list with the same id is
            // adopted so activity, adapter and service share one object; a different id is left
            // playing.
            if (playlist != null && audioService != null)
            {
                // if the service already has this playlist, use the service's copy so it doesn't get discarded
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0)
                {
                    // the service's playlist is missing or empty; hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                }
                else if (playlist.hasSameId(p))
                {
                    playlist = p;
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(p);
                }

                // A track requested by the launching intent is played once and cleared; otherwise
                // autoPlayFirst starts track 0.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each connection names the cache files, preloads this activity's cache data and starts a
     * fresh CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.preload("Audio468822_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio468822.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////

    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible; onReceive starts it on
     * Paused, and stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; read only on
     * first creation.
     */
    private int autoPlayTrack = -1;

    ////////////////////////////////////////////////////////////////////////////////////

    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once a second while it plays, reposting itself on the seek bar; it
        // stops when playback stops or the service or bar is gone. A position of -1 shows 0:00.
        @Override
        public final void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////

    private void refreshPlaylistAdapter()
    {
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap its playlist.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio468822));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row stored by savePlaylistState.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        // Auto play starts only when the service is stopped, or paused on a different list, so a
        // paused session of this list is not restarted. autoPlayTrack is cleared whether or not it
        // played.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isNewPlaylist = !playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isNewPlaylist = !playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Separate from getPreferences(MODE_PRIVATE), which holds this activity's list position; this
     * file holds the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dev.app.hani.chakir.AudioActivity", MODE_PRIVATE);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private void showRefreshProgress()
    {
        // The flag stays set until a menu item exists; onCreateOptionsMenu calls this again and
        // the spinner is then shown and the flag cleared.
        refreshInProgress = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }

    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshInProgress = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private void refreshPlaybackUi()
    {
        // Looked up every time because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or a service on another list, the controls go to their idle state
            // with the no_track title.
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                // The bar's max is the service's duration, so positions from the service and the
                // drag callback share its unit.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when nothing real is shown, so an error message or
                // broadcast text is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }

                int position = audioService.getCurrentPosition();
                int value = 0;
                String str = "0:00";
                // -1 means no position yet; the bar shows 0 and the label 0:00. The same fallback
                // applies to a duration of -1.
                if (position != -1)
                {
                    value = position;
                    str = TimeFormatter.format(value);
                }
                seekBar.setProgress(value);
                setCurrentTimeText(str);
                int duration = audioService.getDuration();
                if (duration != -1)
                    str = TimeFormatter.format(duration);
                else
                    str = "0:00";

                setTotalTimeText(str);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
                seekBar.setProgress(0);

            // A fresh listener is set on every refresh; user drags seek only when the service
            // holds this list, but the time label always follows the drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (!fromUser) return;
                    if (audioService == null) return;

                    if (isCurrentPlaylistPlaying())
                        audioService.seekTo(progress);

                    String valueText = TimeFormatter.format(progress);
                    setCurrentTimeText(valueText);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // no action
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // no action
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Keys for the instance state bundle, read back in onCreate.
     */
    final static String STATUS_TEXT = "StatusText";
    final static String REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    ////////////////////////////////////////////////////////////////////////////////////
    // required implementations

    @Override
    protected boolean getHandleCustomWindowColor()  { return false; }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio468822_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // required AndromoActivity implementations

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker with the "material" variant.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // activity overrides

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The stub is inflated, buttons wired, and the list set up before any playlist is applied,
        // because refreshPlaylistAdapter needs recyclerView and layoutManager.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // update the playlist title in the toolbar
        setToolbarTitle(R.string.Audio468822_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) ib.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1)
        {
            appTitleRes = AppInfo.getAppNameResId(this);
        }

        boolean haveNewState = false;
        Bundle savedState = savedInstanceState;

        if (savedState != null)
        {
            // haveNewState is true when the info dialog was open or an info fetch was pending.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            haveNewState = showingTrackInfo;
            // The keys must match those written in onSaveInstanceState.
            lastBadStreamUri = savedState.getString("LastBad7Html");
            trackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) haveNewState = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString(STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            refreshInProgress = savedState.getBoolean(REFRESH_IN_PROGRESS);
            needRefreshAction = savedState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play request is read only on first creation, so a rotation does not replay it.
        if (intent != null && savedState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A load or expand started by an earlier instance may still be running; then its playlist
        // is shown and its broadcast awaited instead of sending another request.
        if (!Audio468822_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio468822_track_types, R.array.Audio468822_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // load the playlist; if it can't be loaded, it will be expanded
                loadPlaylist(!showingTrackInfo && !haveNewState ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // Non-expandable lists are built here from the resource arrays with no manager
                // round trip and no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.resourcePath = "Audio468822/playlist_896953_532887_468822";
                Playlist.PlaylistExpander playlistExpander = expander.withResources(this,
                        R.array.Audio468822_track_files,
                        R.array.Audio468822_track_titles,
                        R.array.Audio468822_track_descriptions,
                        R.array.Audio468822_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.playlistMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();

                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio468822_track_types, R.array.Audio468822_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Until the manager's broadcast comes, the playlist it holds is shown.
            playlist = Audio468822_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) refreshPlaylistAdapter();

            // Only an expand shows the spinner; a pending load does not.
            if (Audio468822_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) displayRotation = disp.getRotation();

        // -1 makes applyThemeColors derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action is forced to always show with its own icon; the refresh item is kept
        // only when needRefreshAction is set, and a pending spinner is shown on it.
        MenuInflater inflater = getMenuInflater();

        // Add the menu items
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareAction)
        {
            menu.removeItem(R.id.share);
        }
        else
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Shuffle items change the mode but leave handled false, so the base class also sees them;
        // repeat items act only when a playlist exists.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String s = "";

                // A prepared service gives "listening to" plus its now-playing text, unless that
                // is the placeholder, plus the current item's URI for remote items; without one
                // the playlist's current item is described. An empty result falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared())
                {
                    String mainText = audioService.getNowPlayingText();
                    if (mainText != null && mainText.length() > 0 &&
                            (!mainText.equals(getString(R.string.no_track))))
                    {
                        s = getString(R.string.listening_to, mainText);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (s.length() > 0) s += " ";
                        s += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    s = describeTrack(playlist.getCurrentItem());
                }

                if (s.length() == 0)
                {
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            // The list position is saved before a forced expand so the rebuilt list can scroll
            // back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry for the current mode; any shuffle mode other than SEQUENTIAL
        // checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.PlaylistMode mode = getShuffleMode();
                item = sub.findItem
                        (
                                mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                        );
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, for example "Song", "A"
     * and "1999" give "Song (A, 1999)". The url is appended when the item has details. Without a
     * title only the url is used, and a non-empty result is wrapped in the listening_to text.
     */
    private String describeTrack(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                s = title;
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;
                boolean haveDetails = haveArtist || haveAlbum || haveYear;

                if (haveDetails)
                {
                    s += " (";
                    if (haveArtist)
                    {
                        s += item.artist;
                        if (haveAlbum)
                        {
                            s += ", " + item.album;
                        }
                        if (haveYear) s += ", " + item.year;
                    }
                    else if (haveAlbum)
                    {
                        s += item.album;
                        if (haveYear) s += ", " + item.year;
                    }
                    else if (haveYear)
                    {
                        s += item.year;
                    }

                    s += ")";
                }
                // Only remote items get the URI appended, with a space when text comes before it.
                if (item.isRemote())
                {
                    if (s.length() > 0) s += " ";
                    s += item.uri;
                }
            }
            else
            {
                // Without a title, the URI alone is used; an item with neither gives an empty
                // string and no "listening to" text.
                if (item.uri != null && item.uri.length() > 0) s = item.uri;
            }
        }

        String text = s.length() > 0 ? getString(R.string.listening_to, s) : "";

        return text;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again into the same content layout.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog, and OK
        // or cancel clears showingTrackInfo. Dialog 3 is the progress dialog for a running fetch.
        switch (id)
        {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the loader and removes the dialog so the next
                        // showDialog(3) starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // track info
                // Each section's heading, divider and text hide when its value is empty and show
                // otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (view2 != null) view2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (view2 != null) view2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (view2 != null) view2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (view2 != null) view2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (view2 != null) view2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (view2 != null) view2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (view2 != null) view2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (view2 != null) view2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (view2 != null) view2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (view2 != null) view2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is shown, and it is
                            // posted so it runs after layout; scrolling before layout would not
                            // take effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3: // getting track info
                // Opening dialog 3 starts the fetch for trackInfoItem; the loader's callback later
                // calls showTrackInfo.
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    // Live streams are fetched with Fetcher; other items use AssetInfoLoader or
                    // FileInfoLoader depending on isAsset.
                    if (item.type.isLiveStream())
                    {
                        // Live streams are queried only when the url differs from lastBadStreamUri;
                        // otherwise an empty info set is shown at once.
                        if (isNotLastBadStream(item.uri))
                        {
                            trackInfoItem = item;
                            Fetcher task = new Fetcher(new Audio468822_TrackFetchCallback(this, item));

                            trackInfoTask = task;
                            task.execute(item.uri);
                            return;
                        }

                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }

                    trackInfoItem = item;
                    InfoCallback callback = new Audio468822_TrackMetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        trackInfoTask = loader;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path, e.g. folder "music" and
                            // URI "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            // openFd throws IOException for a missing path or an asset that can't
                            // be opened as a file descriptor; the catch then shows whatever info
                            // can be built from the item.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            loader.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        new Audio468822_ShowTrackInfoTask(Audio468822.this, item).run();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoLoader loader = new FileInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                }
                else
                {
                    // With no pending item the failure task is posted instead of a fetch.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new Audio468822_TrackInfoFailureTask(Audio468822.this).run();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        // Play, pause and stop need the service object; prev and next go to the service only when
        // it holds this list, otherwise they just move this playlist's cursor and redraw the rows.
        final int id = v.getId();

        Intent intent = null;
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is sent, or 0 when there is no playlist.
                intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            boolean isPlaylistPlaying = isCurrentPlaylistPlaying();
            if (isPlaylistPlaying)
            {
                // isCurrentPlaylistPlaying returns true only with a service, so audioService is
                // non-null here.
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            boolean isPlaylistPlaying = isCurrentPlaylistPlaying();
            if (isPlaylistPlaying)
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; shuffle toggles, and both
            // show a toast.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Invalid indexes build no menu; each entry's item id is the track index, decoded in
        // onContextItemSelected.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_SHOW_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // setting of ringtones requires telephony
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int index = item.getItemId();

        // An item id of -1 carries no track and goes to the base class.
        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case MENU_GROUP_SHOW_INFO:
            {
                if (playlist != null)
                {
                    AudioItem _item = playlist.getItem(index);
                    if (_item != null)
                    {
                        _item.type.isLiveStream();
                        trackInfoItem = _item;
                        showDialog(3);
                    }
                }
                break;
            }
            case MENU_RINGTONE:
                // Each ringtone action goes first through the write-settings step when needed,
                // then through the storage permission step, before setRingtone runs.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_SAVE_FOR_RINGTONE, index);
                    else
                        requestSettingsPermission(PERMISSION_SAVE_FOR_RINGTONE, index);
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_SAVE_FOR_NOTIFICATION, index);
                    else
                        requestSettingsPermission(PERMISSION_SAVE_FOR_NOTIFICATION, index);
                }
                break;
            case MENU_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_SAVE_FOR_ALARM, index);
                    else
                        requestSettingsPermission(PERMISSION_SAVE_FOR_ALARM, index);
                }
                break;
            case MENU_SHARE:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            String s = describeTrack(item2);

                            if (s.length() == 0)
                            {
                                s = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist == null) break;
                final AudioItem downloadAndPlayItem = playlist.getItem(index);
                if (downloadAndPlayItem == null || !downloadAndPlayItem.isRemote() || downloadAndPlayItem.type.isLiveStream())
                    break;

                // A fresh request code per PendingIntent keeps separate requests apart, since
                // PendingIntents with equal intents and the same code would otherwise share one
                // instance.
                int playToken = IdGenerator.nextId();
                Playlist p = playlist;
                String title = downloadAndPlayItem.title;

                // The play intent carries the track index, playlist id, manager action prefix,
                // title and a PendingIntent that reloads the saved playlist; it runs once the
                // download completes.
                intent = new Intent("com.dev.app.hani.chakir.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", index);
                intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
                if (p != null)
                    intent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_ID", p.id);

                intent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio468822_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    intent.putExtra("com.dev.app.hani.chakir.extra.TITLE", title);

                Intent loadIntent =
                        Audio468822_PlaylistManager.createLoadIntent(this, "Audio468822_playlist.json");

                intent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                PendingIntent playPendingIntent =
                        PendingIntent.getService(this, playToken, intent, 0);

                if (playPendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    // Returns true even when no PendingIntent could be made, since the toast
                    // already reports the failure.
                    return true;
                }

                // A bound cache service is called directly; otherwise the same download is
                // requested through an intent to AudioCacheService.
                if (audioCacheService != null)
                {
                    audioCacheService.download(downloadAndPlayItem.uri, false, true,
                            playPendingIntent);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", downloadAndPlayItem.uri);
                    downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist == null) break;
                final AudioItem downloadItem = playlist.getItem(index);
                if (downloadItem == null || !downloadItem.isRemote() || downloadItem.type.isLiveStream())
                    break;

                if (audioCacheService != null)
                {
                    audioCacheService.queueDownload(downloadItem.uri);
                }
                else
                {
                    intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", downloadItem.uri);
                    intent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if (playlist == null || audioCacheService == null) break;
                final AudioItem cancelItem = playlist.getItem(index);
                if (cancelItem == null) break;
                audioCacheService.cancelDownload(cancelItem.uri);
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the service's current track of
                // this list.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_RESET:
                // On the current track both the playback position and the stored resume position
                // go to 0; on other rows only the resume position is reset, which needs the cache
                // service.
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setResumePosition(playlist.getItemUri(index), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setResumePosition(playlist.getItemUri(index), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_GROUP_DELETE_FROM_CACHE:
            {
                if (playlist == null) break;
                final AudioItem deleteItem = playlist.getItem(index);
                if (deleteItem == null) break;
                if (audioCacheService != null)
                {
                    audioCacheService.deleteFromCache(deleteItem.uri);
                }
                else
                {
                    intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", deleteItem.uri);
                    startService(intent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A grant sets the ringtone for the stored track; a denial ends the flow with no message.
        // Pending state is cleared after any result, including codes passed to super.
        switch (requestCode)
        {
            case PERMISSION_SAVE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case PERMISSION_SAVE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case PERMISSION_SAVE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed here: an EXPANDED status expands again and a SAVED
        // status reloads the file under the 24-hour limit.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio468822_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll position and current track on every pause.
        savePlaylistState();
        configRetained = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The scroll position is read from the live dialog when it is open; the keys match those
        // read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(REFRESH_IN_PROGRESS, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while a non-configuration instance is handed over during a configuration change.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds rather than starts the service; BIND_AUTO_CREATE creates it, and the intent
        // reaches the service's onBind, not onStartCommand.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // start and bind to the service
            Intent intent = new Intent("com.dev.app.hani.chakir.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set before binding so a second onStart before connection does not bind
        // twice.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the LocalBroadcastManager, so only broadcasts sent inside
        // this process arrive.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.dev.app.hani.chakir.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dev.app.hani.chakir.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null)
        {
            // listen for ringtone set results
            IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dev.app.hani.chakir.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dev.app.hani.chakir.Audio468822.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Brings the controls up to date with whatever service reference is still held before the
        // new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved on stop unless the manager is already saving or expanding, which
        // writes the file itself.
        if (playlistExpandable && !Audio468822_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting also triggers the unbind, since bindService was already called for it.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so later calls look them up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroy()
    {
        // A running info loader is cancelled, and the service reference and blinker are released
        // before the base class is destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        blinkTask.stop();
        super.onDestroy();
    }

    private void applyThemeColors(int toolbarColor)
    {
        // -1 derives the accent from the contrast of the toolbar theme's background; without a
        // toolbar theme the accent keeps its previous value. The tint is a secondary colour from
        // that background and the accent, or the accent itself.
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                accentColor = toolbarColor;
            }
        }
        else
        {
            accentColor = toolbarColor;
        }

        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), accentColor);
        }

        // Accent goes to play, pause, prev, next, title and both time labels; the tint goes to the
        // shuffle and repeat indicators.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(accentColor);

        ImageView iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // -1 means no background colour; the foreground is passed on as is, so a -1 foreground
        // makes applyThemeColors derive colours from the theme.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(fgColor);
    }

    ////////////////////////////////////////////////////////////////////////////////////
}
