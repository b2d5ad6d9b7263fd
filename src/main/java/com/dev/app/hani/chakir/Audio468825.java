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
import android.content.res.Resources;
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
 * Lists the tracks of a playlist and controls their playback through the {@link AudioService}.
 */
public class Audio468825 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    // Track info dialog.
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog id shown while a track's metadata loads; onPrepareDialog starts the loader each time
     * this dialog is shown.
     */
    private static final int PROGRESS_DIALOG = 3;

    // Request code of the write settings screen.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Default list position.
    private static final int LIST_INDEX = 0;

    // Context menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * These five group ids are what onCreateTrackContextMenu adds, and onContextItemSelected
     * switches on the same values, while each item id carries the track position; groups 11 to 19
     * are handled there too but are not added by this activity's menu builder.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * One Toast object is reused by showToast, so a new message replaces the text on screen
     * instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Both tints start as the same translucent white; applyTheme overwrites them. primaryColor
     * tints the transport buttons, the title and the times, and secondaryColor tints shuffle and
     * repeat when they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private static boolean enabled = true;

    /**
     * One static checker is shared by every instance of this activity and used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // UI References
    protected RecyclerView recyclerView; // The list of available tracks.
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceConnecting marks a
     * bindService call that is still waiting; together they stop onStart from binding twice and
     * let onStop unbind a connection that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceConnecting = false;
    /**
     * These four flags gate both the context menu entries and the handling of the matching
     * selections, so a disabled action is neither offered nor run.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // UI Components
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean blinkOn = false;
    /**
     * Built with no looper argument while the activity is constructed, so it posts to that
     * thread's looper; loader callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();

    // Managers, services and receivers
    private AudioServiceReceiver audioReceiver;  // Run when audio status has changed
    private SetRingtoneReceiver ringtoneReceiver; // Run when ringtone has been set
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set true in onStart before bindService returns, so it means "bind requested" as well as
     * "connected", and onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private CacheHandle mediaInfo;

    // Tasks
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the metadata loader that is running, if any, so onDestroy and the progress dialog's
     * cancel can stop it.
     */
    TrackInfoLoader infoTask;

    // Track info dialog state.
    private View trackInfoView;  // Set in onCreateDialog() and used in onPrepareDialog().
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingInfoItem; // If track info is loading.
    /**
     * A live stream whose uri equals this value is not queried again; the info dialog opens with
     * empty stream info instead. It is saved and restored under the bundle key "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    /**
     * True when the track resource arrays say the playlist must be expanded by the manager; it
     * switches on loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    private int lastRotation = -1;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none;
     * whichever of onServiceConnected or refreshAdapter first has both a service and a playlist
     * plays it and clears it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds a refresh item; while it is null, showRefreshItem
     * records the request in progressPending, and the menu applies it when built.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
     * state.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It can be swapped for the service's instance when both carry
     * the same id, and it is replaced whenever the manager reports a load or an expansion.
     */
    private Playlist playlist;

    // Set ringtone permissions
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingPermissionType holds the track position; -1 in either means nothing is pending. Both
     * survive the trip to the settings screen and the permission prompt.
     */
    private int pendingPermissionType = -1;

    // Get the type of stream to play.
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Resolved once in onCreate; used for the fallback share text when a track has nothing to
     * describe.
     */
    int appLabelId = -1;

    /**
     * Represents a proxy between the AudioService and the UI.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the bind completes. It adopts or hands over a playlist, plays any pending
        // autoplay track and redraws the shuffle and repeat icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through a reference whose get() can return null, which
            // is why audioService is null-checked below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused track on this playlist resumes the blinking time display that signals the
            // pause.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinkHandler != null)
                    {
                        blinkHandler.start();
                    }
                }
            }

            // The service has no tracks: hand it this playlist without autoplay. If it holds a
            // playlist with the same id, this activity adopts the service's instance so both share
            // one current index. If it holds another playlist, the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.hasSameId(currentPlaylist))
                    {
                        // Use existing service playlist
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Refresh Adapter.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // An explicit track index from the launching intent wins over the generic pending
                // flag, which plays track 0; each is consumed once here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved preferences, not the service, since the saved modes win
            // everywhere in this activity.
            Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();
            updateShuffleIcon(savedShuffleMode);

            Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
            updateRepeatIcon(savedRepeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Represents a proxy between the AudioCacheService and the UI.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is told its working file and preloads this activity's own cache
            // file before the sync task reads its entries.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio468825_cache.dat");

            // The task reads the activity's playlist and both services from a background thread,
            // so the activity reference is set before execute().
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio468825.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // mediaInfo is dropped along with the binding.
            cacheBound = false;
            mediaInfo = null;
        }
    };

    // This blinks the current time UI for pause
    private Blinker blinkHandler = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the time view between shown and hidden; blinkOn starts false, so the
            // first run hides it.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Runs without a timer by reposting this handler at the end of the
    // runnable
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // This keeps ticking once a second only while the service reports playing; after a
            // pause or stop the chain ends, and updatePlayerUi starts it again.
            if (audioService != null && seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();

                // A position of -1 means the service has none, so the clock text falls back to
                // 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Callback OnClick handler. Receives view arguments from buttons.
    @Override
    public void onClick(View v)
    {
        // Each branch returns once it acts; when the service is not bound, the play, pause and
        // stop branches fall through and do nothing.
        if (v != null)
        {
            final int i = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 with no playlist, with player type 0.
            if (i == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String actionPrefix = getBroadcastPrefix();
                    String title = getActivityTitleForAnalytics();
                    return;
                }

            }
            else if (i == R.id.pause)
            {
                // Pause and stop go to the service as start-service intents with the service's own
                // actions, not as direct method calls.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (i == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (i == R.id.prev)
            {
                // If the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves, and the list is redrawn to show
                // the new selection without playing anything.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (i == R.id.next)
            {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the local index advances with reason MANUAL.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (i == R.id.indicator_shuffle)
            {
                // Toggles on the saved mode: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.PlaylistMode mode = getSavedShuffleMode();

                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    return;
                }

                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                return;
            }
            else if (i == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        return;
                    }
                }

                return;
            }
        }
    }

    // Name of the analytics event.
    private static String getBroadcastPrefix()
    {
        // Returns "audio_event".
        String prefix = "Audio".toLowerCase() + "_event";
        return prefix;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        final String ret = "Audio";

        return ret;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String ret = getString(R.string.Audio468825_activity_title);

        return ret;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // After the base class's delayed load, a banner is loaded into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Plays the track that was clicked in the list.
     * @param itemViewPosition : itemView at position in recyclerView.
     */
    @Override
    public void onTrackClick(int itemViewPosition)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        int position = itemViewPosition;
        if (position < 0) return;

        playTrack(position);

        String actionPrefix = getBroadcastPrefix();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemViewPosition)
    {
        int position = itemViewPosition;

        // Menus are built only for valid indexes, and every item stores the position as its item
        // id, so onContextItemSelected can find the track again.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                // A track that can be read gets its title as the header plus a track-info entry;
                // without one, a generic header is used and no info entry is added.
                menu.setHeaderTitle(item.title);

                // This has to match the cases in onContextItemSelected
                int infoNum = MENU_GROUP_TRACK_INFO;
                menu.add(infoNum, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // This has to match the cases in onContextItemSelected
            if (ringtoneAllowed && hasTelephony())
            {
                int ringtoneNum = MENU_GROUP_RINGTONE;
                menu.add(ringtoneNum, position, 0, R.string.audio_context_menu_ringtone);
            }

            // This has to match the cases in onContextItemSelected
            if (notificationAllowed)
            {
                int notificationNum = MENU_GROUP_NOTIFICATION;
                menu.add(notificationNum, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // This has to match the cases in onContextItemSelected
            if (alarmAllowed)
            {
                int alarmNum = MENU_GROUP_ALARM;
                menu.add(alarmNum, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // This has to match the cases in onContextItemSelected
            if (shareAllowed)
            {
                int shareNum = MENU_GROUP_SHARE;
                menu.add(shareNum, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle context menu selection. Runs when user presses and holds on an item in the list.
     *
     * @param item will say which item was selected.
     *
     * @return true if the handler was able to do something; false if local handling should occur.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position and the group picks the action; -1 skips straight
        // to the base class.
        boolean didSomething = false;
        int position = item.getItemId();
        if (position != -1)
        {
            int group = item.getGroupId();
            // This has to match the cases in onCreateTrackContextMenu
            switch (group)
            {
                case MENU_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem temp = playlist.getItem(position);

                        if (temp != null)
                        {
                            temp.type.isLiveStream();

                            // pendingInfoItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the metadata loader.
                            pendingInfoItem = temp;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }

                    didSomething = true;

                    break;
                }
                // If WRITE_SETTINGS is already allowed, the flow goes straight to the storage
                // permission check; otherwise the settings screen comes first and onActivityResult
                // resumes the flow. Request codes 1, 2 and 3 later map to ringtone types 1, 2 and
                // 4.
                case MENU_GROUP_RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestTypePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    didSomething = true;
                    break;
                }
                case MENU_GROUP_NOTIFICATION:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestTypePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    didSomething = true;
                    break;
                }
                case MENU_GROUP_ALARM:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestTypePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    didSomething = true;
                    break;
                }

                case MENU_GROUP_SHARE:
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem temp = playlist.getItem(position);
                            if (temp != null)
                            {
                                // describeItem returns "" when the item has neither title nor uri,
                                // so the app name takes its place in the shared text.
                                String sharedText = describeItem(temp);
                                if (sharedText.length() == 0)
                                {
                                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    didSomething = true;
                    break;
                }

                // Download the track and play it when done.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem temp = playlist.getItem(position);
                        if (temp != null && temp.isRemote() && !temp.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.nextId();
                            String title = temp.title;
                            Intent playIntent = new Intent("com.dev.app.hani.chakir.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio468825_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.dev.app.hani.chakir.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio468825_PlaylistManager.createLoadIntent(this,
                                    "Audio468825_playlist.json");
                            playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // A fresh request code from IdGenerator keeps each PendingIntent
                            // separate, since PendingIntents whose intents differ only in extras
                            // are otherwise treated as the same one.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                didSomething = true;
                                break;
                            }

                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(temp.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", temp.uri);
                                downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getBroadcastPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    didSomething = true;
                    break;
                }

                // Download the track.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem temp = playlist.getItem(position);
                        if (temp != null && temp.isRemote() && !temp.type.isLiveStream())
                        {
                            // Queue-only download: same bound-or-intent split, with AUTOPLAY false
                            // and no play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(temp.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", temp.uri);
                                downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    didSomething = true;
                    break;
                }

                // Cancel the download.
                case 13:
                {
                    // Cancelling needs a bound cache service; without one, this selection has no
                    // effect.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem temp = playlist.getItem(position);
                        if (temp != null)
                        {
                            audioCacheService.cancelDownload(temp.uri);
                        }
                    }
                    didSomething = true;
                    break;
                }

                // Play the track.
                case 14:
                case 15:
                {
                    // Groups 14 and 15 both play the track at the selected position.
                    playTrack(position);
                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();
                    didSomething = true;
                    break;
                }

                // Pause the current track.
                case 16:
                {
                    // Pause and stop act only when the service holds this playlist and the
                    // selected row is its current track; the auto-play flag and start position are
                    // reset first.
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    didSomething = true;
                    break;
                }

                // Stop the current track.
                case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    didSomething = true;
                    break;
                }

                // Rewind the track to its start.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;

                        // For the current track, the player seeks to 0 and the stored resume
                        // position is reset as well. For any other track, only the stored resume
                        // position is reset, which needs the cache service. Rows are redrawn only
                        // when something changed.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setResumePosition(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setResumePosition(playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    didSomething = true;
                    break;
                }

                // Delete the downloaded file.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem temp = playlist.getItem(position);
                        if (temp != null)
                        {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when it is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFromCache(temp.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", temp.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    didSomething = true;
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        // Unknown groups, or a -1 position, fall through to the base class.
        if (!didSomething)
        {
            didSomething = super.onContextItemSelected(item);
        }

        return didSomething;
    }

    /**
     * Builds "title (artist, year, album)", leaving out empty parts, then adds the uri for remote
     * items, and wraps the result in the listening_to string. For example, title "Song", artist
     * "A", year "2000" and a remote uri "u" give "Song (A, 2000) u" inside the string. An item
     * with no title is described by its uri alone. An empty result stays "", so callers can tell
     * and substitute a fallback.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                result = item.title;
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;

                if (hasArtist || hasYear || hasAlbum)
                {
                    result += " (";
                    if (hasArtist)
                    {
                        result += artist;

                        if (hasYear)
                        {
                            result += ", " + year;
                        }

                        if (hasAlbum)
                        {
                            result += ", " + album;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;

                        if (hasAlbum)
                        {
                            result += ", " + album;
                        }
                    }
                    else if (hasAlbum)
                    {
                        result += album;
                    }
                    result += ")";
                }

                if (item.isRemote())
                {
                    if (result.length() > 0)
                    {
                        result += " ";

                    }
                    result += item.uri;
                }
            }
            else
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    result = item.uri;
                }
            }
        }

        if (result.length() > 0) result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Maps ringtone types 1, 2 and 4, the values setRingtoneFor receives, to display names; any
     * other value throws IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        int id;

        switch (type)
        {
            case 1:
            {
                id = R.string.ringtone;
                break;
            }

            case 2:
            {
                id = R.string.notification_sound;
                break;
            }

            case 4:
            {
                id = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        String result = getString(id);
        return result;
    }

    // Requests the storage permission needed to set a ringtone
    private void requestTypePermission(int requestCode, int position)
    {
        // The request is stored first, because the answer can come later from a dialog or from
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingPermissionType = position;

        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // If user has denied this permission before,
            // and checked "Never ask again", this method will return false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user first; the permission is requested
                // again once the user accepts it.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // One listener serves both dialog buttons, so `which` tells them apart:
                        // the positive button asks the system with the stored code, and the
                        // negative one drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio468825.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                };

                final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };

                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, onCancel);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // It has permission
            switch (requestCode)
            {
                // Permission is already held: request codes 1, 2 and 3 run at once as ringtone
                // types 1, 2 and 4, and the pending state is cleared.
                case 1:
                {
                    setRingtoneFor(position, 1);
                    break;
                }
                case 2:
                {
                    setRingtoneFor(position, 2);
                    break;
                }
                case 3:
                {
                    setRingtoneFor(position, 4);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null)
        {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks mounted external storage, a valid item, a non-live track and, for type 1, telephony,
     * showing a toast for each failure. Then SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFor(int position, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();

        // Cannot read or write if no external storage is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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

    /**
     * Shuffle and repeat live in this named preferences file; the list position goes to
     * getPreferences, a separate file.
     */
    private SharedPreferences getPrefs()
    {
        final SharedPreferences audioPrefs = getSharedPreferences("com.dev.app.hani.chakir.AudioActivity", MODE_PRIVATE);
        return audioPrefs;
    }

    /**
     * The stored name is parsed with valueOf, which throws on an unknown name. Since getString
     * returns the OFF default when the key is missing, the playlist and service fallbacks below
     * are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final String defaultMode = Playlist.RepeatMode.OFF.name();
            final String savedMode = prefs.getString("REPEAT_MODE",  defaultMode);
            result = Playlist.RepeatMode.valueOf(savedMode);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as the repeat mode: saved preference first, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getSavedShuffleMode()
    {
        Playlist.PlaylistMode result = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final String defaultMode = Playlist.PlaylistMode.SEQUENTIAL.name();
            final String savedMode = prefs.getString("PLAYLIST_MODE",  defaultMode);
            result = Playlist.PlaylistMode.valueOf(savedMode);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, so onSaveInstanceState can store it;
        // the view is looked up again because playTrack and onStop clear the cached reference.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Both time setters find their view lazily and skip silently when the layout lacks it.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Empty or null messages are skipped; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch: the primary color becomes the contrast color of the toolbar theme's
     * background, and stays as it was if there is no toolbar theme. Any other value is used as the
     * primary color directly. The secondary color is then derived from the toolbar background and
     * the primary color.
     */
    private void applyTheme(int toolbarSwatch)
    {
        if (toolbarSwatch == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int detectedToolbarSwatch = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                int brightColor = ThemeUtils.getContrastColor(detectedToolbarSwatch);
                primaryColor = brightColor;
                toolbarSwatch = brightColor;
            }
        }
        else
        {
            primaryColor = toolbarSwatch;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int detectedToolbarSwatch = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(detectedToolbarSwatch, primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // R.id.pause is the pause button, tinted like the other transport buttons.
        ImageView stopImageView = (ImageView) findViewById(R.id.pause);
        if (stopImageView != null)
        {
            stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor( primaryColor);
        }

        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null)
        {
            currentTextView.setTextColor(primaryColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the secondary tint; their update methods switch to the
        // primary tint when a mode is on.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null)
        {
            totalTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result stays true;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        final int sdk = android.os.Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.M)
        {
            if (Settings.System.canWrite(this))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    // Asks the user to open the WRITE_SETTINGS permission screen.
    private void requestWriteSettings(int requestCode, int position)
    {
        // The pending request is stored before the dialog, so onActivityResult can resume it after
        // the settings screen for this package returns with REQUEST_WRITE_SETTINGS.
        pendingRequestCode = requestCode;
        pendingPermissionType = position;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.hani.chakir"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        };

        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };

        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, onCancel);
    }

    // Update the repeat indicators for a repeat mode
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF and unknown modes show the plain repeat icon in the secondary tint; ONE_TRACK shows
        // the repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    Resources resources = getResources();
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    Resources resources = getResources();
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    Resources resources = getResources();
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(themeColor);
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    Resources resources = getResources();
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Update the shuffle indicators for a playlist mode
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        // SHUFFLE only changes the tint and keeps whatever drawable the button already shows.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    Resources resources = getResources();
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    Resources resources = getResources();
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Store repeat mode based on state from UI.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
    {
        // The new mode goes to the service, the local playlist, the icon and the preferences;
        // commit() writes to disk before returning.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String playlistModeString = mode.name();
                editor.putString("REPEAT_MODE", playlistModeString);
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    // Store shuffle mode based on state from the UI.
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastString)
    {
        // Turning shuffle on reorders the local playlist and sets the mode on the service's
        // playlist. The service's playlist is reshuffled too, unless hasSameOrder reports that it
        // already matches the local order, so the two orders stay in step.
        if (playlist != null)
        {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // Will skip shuffle if both are already shuffled alike
                boolean canSkip = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;

                // Not already shuffled
                if (!canSkip)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String playlistModeString = mode.name();
                editor.putString("PLAYLIST_MODE", playlistModeString);
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * The playlist travels through the manager's static setter; the intent carries only the file
     * name to write.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.dev.app.hani.chakir.Audio468825.PlaylistManager.action.SAVE", null, this, Audio468825_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468825_playlist.json");
        Audio468825_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * The manager is asked to read the saved file no older than the given age; the receiver
     * registered in onStart handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.dev.app.hani.chakir.Audio468825.PlaylistManager.action.LOAD",
                null, this, Audio468825_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468825_playlist.json");
        loadIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * A skeleton playlist with the saved modes is placed in the manager, then EXPAND gets the four
     * track resource arrays and asks for a save afterwards. The refresh spinner shows until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dev.app.hani.chakir.Audio468825.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio468825_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.resourcePath = "Audio468825/playlist_896953_532887_468825";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio468825_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468825_track_files);
        expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468825_track_titles);
        expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468825_track_descriptions);
        expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468825_track_types);
        expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468825_playlist.json");
        expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * The adapter is created once and later only given the new playlist. The list then scrolls to
     * the position savePlaylistState stored. With a service, a pending autoplay plays if the
     * service is stopped, or paused on another playlist; a paused track from this playlist is left
     * paused.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio468825);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Display this one first
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", LIST_INDEX);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());

                    if (audioService.isStopped())
                    {
                        playTrack(autoPlayTrack);
                    }
                    else if (audioService.isPaused())
                    {
                        if (!isCurrent)
                        {
                            playTrack(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());

                    if (audioService.isStopped())
                    {
                        playTrack(0);
                    }
                    else if (audioService.isPaused())
                    {
                        if (!isCurrent)
                        {
                            playTrack(0);
                        }
                    }
                }
                else
                {
                    // Nothing pending: return without touching autoPlayPending.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The local index is set first so the adapter can return the item. Without an adapter item or
     * a bound service, nothing plays. If the service is not yet bound, the same play intent is
     * also used to bind.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is looked up again on its next use.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceConnecting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Before the options menu exists, the request is remembered in progressPending, and
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * True when the service holds a playlist with this playlist's id, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean result = audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());

        return result;
    }

    /**
     * Both buttons share one listener, which reads BUTTON_POSITIVE or BUTTON_NEGATIVE from
     * `which`; dismissing the dialog with back goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is on and the service holds this playlist; the
     * play button shows in every other case, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrent = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stopping the blink also leaves the time view visible, whichever phase the blink was in.
     */
    private void stopBlink()
    {
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Whether the cached file of the given name exists.
    private boolean cacheFileExists(String fileName)
    {
        // False when the cache service is unbound or the name is empty; otherwise the service
        // resolves the path and the file system is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Back from the settings screen, the stored request resumes with the storage permission step
     * if the grant now holds; otherwise it is dropped. The base class is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingPermissionType != -1)
                    {
                        requestTypePermission(pendingRequestCode, pendingPermissionType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handles callback for file permissions for Marshmallow request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1, 2 and 3 set the stored track as ringtone types 1, 2 and 4 when granted; a
        // denial or an empty result array sets nothing. The pending state is cleared for every
        // code.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingPermissionType, 1);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingPermissionType, 2);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingPermissionType, 4);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The metadata loader is cancelled, and the blinker is stopped so its runnable no longer
     * touches the time view.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }

    /**
     * The player type is refreshed on every start. Each bind happens once per start and stop pair,
     * guarded by the flags that onStop resets.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to services the first time active.
        if (!serviceBound && !serviceConnecting )
        {
            serviceConnecting = true;
            Intent playerIntent = new Intent("com.dev.app.hani.chakir.audio.action.START", null,
                    this, AudioService.class);
            playerIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if null, and onStop unregisters it and sets it to null
        // again. localBroadcastManager was set in onCreate, which runs before onStart.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.hani.chakir.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.hani.chakir.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * localBroadcastManager must be ready before onStart registers the receivers.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio468825_activity_title);

        // The control bar is inflated from its stub; NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is required; it is used without a null check here and in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = AppInfo.getAppNameResId(this);
        }

        // Whether track info was shown or being fetched before the restart.
        boolean needMetadata = false;
        // After a recreation, the track info state, the title and the menu flags come back from
        // the bundle; a pending info item means its metadata is still needed.
        if (icicle != null)
        {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = icicle.getString("LastBad7Html");
            pendingInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                needMetadata = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreation does not replay the
        // autoplay request.
        if (intent != null && icicle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, accepted
        // if at most 24 h old (86,400,000 ms), or with a maximum age of 0 when track info was
        // showing or loading. A non-expandable playlist is built from the resource arrays at once.
        if (!Audio468825_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio468825_track_types, R.array.Audio468825_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                long maxAgeMilliseconds = 24 * 60 * 60 * 1000L; // 24 hours.

                if (showingTrackInfo || needMetadata)
                {
                    maxAgeMilliseconds = 0L;
                }

                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.resourcePath = "Audio468825/playlist_896953_532887_468825";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio468825_track_files, R.array.Audio468825_track_titles, R.array.Audio468825_track_descriptions, R.array.Audio468825_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playlistMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is busy: its current playlist is shown until its broadcast arrives, and
            // the spinner shows during an expansion.
            if (icicle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio468825_track_types, R.array.Audio468825_track_files);
                needRefresh = playlistExpandable;
            }
            // Until the manager's broadcast comes, the playlist it holds is shown.
            playlist = Audio468825_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) refreshAdapter();
            if (Audio468825_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // Default tints from the toolbar theme; onToolbarSwatchReady applies the real swatch
        // later.
        applyTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog. Closing it by OK or
     * cancel clears showingTrackInfo, so a recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog, which
                // happens only when a loader exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The list position and play state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * onPrepareDialog runs on every showDialog call, so the info dialog refills from the fields,
     * and each showing of the progress dialog starts a new loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // A null or empty title shows the track_has_no_title string.
                        int resId = trackInfoTitle != null && trackInfoTitle.length() > 0 ? 0 : R.string.track_has_no_title;
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(resId));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections follow one rule:
                    // heading, divider line and text are shown together only when the value is
                    // non-empty, and are all GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artist != null)
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (album != null)
                        {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (year != null)
                        {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcast != null)
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Run last so that the measurements and layout have finished
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (description != null)
                        {
                            description.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case PROGRESS_DIALOG:
            {
                // A local copy is used because the loader callbacks and the posted runnables may
                // clear the field.
                final AudioItem pendingItem = pendingInfoItem;

                if (pendingItem != null)
                {
                    if (pendingItem.type.isLiveStream())
                    {
                        // Live streams fetch metadata only when isNotLastBadStream sees a uri other than
                        // lastBadStreamUri. Otherwise the dialog opens with TrackInfo.empty().
                        if (isNotLastBadStream(pendingItem.uri))
                        {
                            pendingInfoItem = pendingItem;
                            final String url = pendingItem.uri;
                            Fetcher.Callback listener = new TrackFetchCallback(this, pendingItem);

                            Fetcher fetcher = new Fetcher(listener);
                            infoTask = fetcher;
                            fetcher.execute(new String[]{url});
                        }
                        else
                        {
                            showTrackInfo(pendingItem, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = pendingItem;
                        InfoCallback listener = new TrackMetadataCallback(this, pendingItem);

                        // Assets are opened relative to the playlist folder; for example, folder
                        // "f" and uri "a.mp3" give "f/a.mp3", and an empty folder leaves the uri
                        // as is.
                        if (pendingItem.isAsset())
                        {
                            AssetInfoLoader loader = new AssetInfoLoader(listener);
                            infoTask = loader;

                            try
                            {
                                String url = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = url;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + url;
                                }
                                AssetFileDescriptor assetFD =
                                        this.getAssets().openFd(path);
                                loader.execute(new AssetFileDescriptor[]{assetFD});
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened clears the request and posts
                                // ShowTrackInfoTask for the item instead of loading it.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            new ShowTrackInfoTask(Audio468825.this, pendingItem).run();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoLoader loader = new FileInfoLoader(listener);
                            infoTask = loader;
                            loader.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item pending, TrackInfoFailureTask is posted so the progress dialog
                    // is not left open.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new TrackInfoFailureTask(Audio468825.this).run();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        // Stream info, unless it is the TrackInfo.empty() instance (compared by reference), puts
        // the song title under the item title after two line breaks, and builds the stream text
        // from status and listener counts. Artist, album and year are always blanked, and the
        // description comes from the item.
        if (info != null && info != TrackInfo.empty())
        {
            String endl = System.getProperty("line.separator");
            String title = "";
            if (info.getSongTitle().length() > 0)
            {
                title = item.title + endl + endl + info.getSongTitle();
            }
            else
            {
                title = item.title;
            }
            trackInfoTitle = title;
            String shoutcast = getString((info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)) + endl +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info
                            .uniqueListeners) + endl +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                    getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = shoutcast;
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        String description = item.description;
        trackInfoDescription = description;
    }

    /**
     * Blanks the six track-info fields before a helper callback fills them.
     */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * The info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info request is over: no loader and no pending item are left.
     */
    void finishTrackInfoLoading() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The loader state clears at once, while the dialog work is posted to the handler, so it runs
     * on the handler's thread even when a background callback calls this method.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not only dismissed, so its next showing
                    // creates a new one.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadStreamUri.
     */
    private boolean isNotLastBadStream(String uri)
    {
        boolean result = uri != null && !uri.equals(lastBadStreamUri);

        return result;
    }

    /**
     * Share is forced into the toolbar when visible. The refresh item stays only when needRefresh
     * is set, and a spinner request that came before the menu is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater infl = this.getMenuInflater();
        infl.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(infl, menu, false);
    }

    /**
     * Check marks in the shuffle and repeat submenus follow the saved modes; any shuffle mode
     * other than SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenuMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenuMenu != null)
            {
                Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();
                int shuffleConstant = R.id.shuffle_mode_on;
                switch (savedShuffleMode)
                {
                    case SEQUENTIAL:
                        shuffleConstant = R.id.shuffle_mode_off;
                        break;
                    default:
                        shuffleConstant = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem checkedMenuItem = shuffleMenuMenu.findItem(shuffleConstant);
                if (checkedMenuItem != null)
                {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenuMenu = repeatMenuItem.getSubMenu();
            if (repeatMenuMenu != null)
            {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                int repeatConstant = R.id.repeat_mode_off;
                switch (savedRepeatMode)
                {
                    case OFF:
                        repeatConstant = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatConstant = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatConstant = R.id.repeat_mode_single;
                        break;
                }

                MenuItem checkedMenuItem = repeatMenuMenu.findItem(repeatConstant);
                if (checkedMenuItem != null)
                {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle selections from the options menu.
     * Returns true if the selection was processed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle items set handled to false after acting, so the base class also sees them.
        // The repeat items act only when a playlist exists.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The list position is saved before the playlist is expanded again.
                savePlaylistState();
                expandPlaylist();
                String actionPrefix = getBroadcastPrefix();
                String title = getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.share:
            {
                String sharedText = "";
                // A prepared service gives the now-playing text, unless it is the no_track string,
                // plus the uri of a remote item. Otherwise the local current item is described; if
                // both give nothing, the app name is used.
                if (audioService != null && audioService.isPrepared())
                {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
                    {
                        sharedText = getString(R.string.listening_to, status);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (sharedText.length() > 0)
                        {
                            sharedText += " ";
                        }
                        sharedText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    sharedText = describeItem(item2);
                }

                if (sharedText.length() == 0)
                {
                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The first fully visible row is stored, or 0 when none is fully visible, along with this
     * playlist's player state and current index.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle)
    {
        super.onRestoreInstanceState(icicle);
    }

    /**
     * The scroll offset is read only while the info dialog is showing; otherwise the last stored
     * value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * On return, an expandable playlist follows the manager's recorded status: EXPANDED triggers a
     * new expansion, SAVED a reload accepting files up to 24 h old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio468825_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000L; // 24 hours.
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * The playlist is saved only when expandable and the manager is not already saving or
     * expanding. After that, the sync task stops, both services unbind, all three receivers
     * unregister, and cached views and the spinner are released.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio468825_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceConnecting)
        {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceConnecting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            // No longer need the updates.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            // No longer need the messages.
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            // No longer need the messages.
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * -1 for orig means there is no toolbar color for the control bar; the swatch is passed to
     * applyTheme either way, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int orig, int swatch)
    {
        if (orig != -1)
        {
            toolbarColor = orig;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatch);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * This is the broadcast receiver for the AudioService object. It mainly updates the display for the
     * current track, number, and the play/total times.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service holds this playlist. Each state change
         * ends with the list being redrawn so the row indicators follow.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrent = isCurrentPlaylistPlaying();

            if (!isCurrent)
            {
                return;
            }

            if ("com.dev.app.hani.chakir.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dev.app.hani.chakir.extra.STATE");
                intent.getIntExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
                // The state string is parsed with valueOf, which throws on a name PlaybackState
                // does not define.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Playing:
                        // Playing redraws the whole player, which also restarts the one-second
                        // progress ticker.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped clears the title, except when it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.dev.app.hani.chakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.dev.app.hani.chakir.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes no_track. If the service has stopped while a title
                // is shown, the title is cleared instead.
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        status = "";
                    }
                }

                setTrackTitle(status);
            }
            else if ("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.dev.app.hani.chakir.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dev.app.hani.chakir.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dev.app.hani.chakir.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the saved modes applied, push it
     * to the service and redraw. The service gets it as its own only if it had no playlist or one
     * with the same id. NOT_LOADED starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean relaunch = true;

            if ("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // relaunch stays true only when a service exists and holds no playlist or one with
                // this id, so audioService is known to be non-null where relaunch is used.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist))
                {
                    relaunch = false;
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio468825_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Saved preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedShuffleMode;

                    synchronizePlaylists(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is written back; the EXPANDED branch skips this because
                    // its expand request asked the manager to save.
                    savePlaylist();

                    if (relaunch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            AudioService.PlaybackState state = audioService.getPlaybackState();

                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (blinkHandler != null)
                                {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist))
                {
                    relaunch = false;
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio468825_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedShuffleMode;

                    synchronizePlaylists(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (relaunch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.dev.app.hani.chakir.Audio468825.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.dev.app.hani.chakir.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status string is parsed with valueOf; only ERROR_EXPANDING has a visible
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Method to push the playlist in the activity to the audioService.
    private void synchronizePlaylists(final Playlist activityPlaylist)
    {
        // If the service plays a playlist with another id, nothing changes. Otherwise the
        // activity's current index is moved to the track the service is playing, found by item and
        // then by uri. For example, the service index points at X while Y plays, and Y sits at
        // activity index 5, so index 5 becomes current. The service then takes the activity
        // playlist.
        if (audioService != null && activityPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
                // There is already a playlist in the service.
            {
                // Playlist.syncState() is a static call made before the comparison.
                Playlist.syncState();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // Leave the service alone when it plays other tracks.
                    if (!servicePlaylist.hasSameId(activityPlaylist))
                    {
                        return;
                    }

                    // Set the track for the activity playlist.
                    int currentServiceIndex = servicePlaylist.getCurrentIndex();

                    if (currentServiceIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentServiceIndex), audioService.getCurrentItem()))
                    {
                        // The service position does not match the playing track,
                        // so look the track up in the activity playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentServiceIndex = activityPlaylist.indexOf(item);

                            if (currentServiceIndex == -1)
                            {
                                String itemLocation = item.uri;
                                currentServiceIndex = activityPlaylist.indexOfUri(itemLocation);
                            }
                        }
                        else
                        {
                            currentServiceIndex = -1;
                        }
                    }

                    // An index that could not be found stays -1 and leaves the activity's current
                    // index as it was.
                    if (activityPlaylist.isValidIndex(currentServiceIndex))
                    {
                        activityPlaylist.setCurrentIndex(currentServiceIndex);
                    }
                }

                // Save the current playing status.
                activityPlaylist.playerState = audioService.getPlaybackState();
            }

            // Update the service playlist.
            audioService.setPlaylist(activityPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Broadcast receiver for the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs on a background thread, reading the activity's fields directly, to reconcile cache
     * entries with the files on disk and with the playback state. It returns true when any entry
     * changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio468825 activity;

        /**
         * Update the cache table.
         */
        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean result = false;

            // Both the playlist and the cache service are needed; each loop checks isCancelled()
            // on every pass, so onStop's cancel ends the scan early.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheMedia = CachePolicy.isCacheEnabled();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // Items from another playlist are compared against AudioItem.empty(), a
                    // placeholder, instead of the service's current item.
                    AudioItem currentItem = isCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String playlistItemUri = playlistItem.uri;
                            boolean playlistItemIsPlaying = playlistItem.isSameItem(currentItem);

                            if (activity.audioCacheService.isLoaded(playlistItemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemUri);

                                // An entry flagged cached but with no file, or with caching
                                // disabled, loses its flag. A DOWNLOADED entry with a file becomes
                                // cached; without one, it returns to NONE so the row shows a
                                // download arrow again.
                                if (cacheItem.cached)
                                {
                                    // If there is no cache file, clear the cached flag.
                                    boolean cacheFileExists = cacheMedia &&
                                            activity.cacheFileExists(cacheItem.fileName);

                                    if (!cacheFileExists)
                                    {
                                        activity.audioCacheService.setCached(playlistItemUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileExists = cacheMedia &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheFileExists)
                                    {
                                        activity.audioCacheService.setCached(playlistItemUri, true);
                                    }
                                    else
                                        // If there is an evicted or no cache file,
                                        // change display to download arrow.
                                    {
                                        activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, QUEUED remote tracks that are not live
                                // streams are queued again. PLAYING or STREAMING marks left on
                                // tracks that are not playing become STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start the download of a queued track.
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrent || !playlistItemIsPlaying)
                                    {
                                        activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // If this is the current item, change the indicators to match the play state
                            if (isCurrent && playlistItemIsPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(playlistItemUri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(playlistItemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(playlistItemUri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service, only the cached flag and the DOWNLOADED state are
                    // checked against the files; play-state marks are left as they are.
                    int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String playlistItemUri = playlistItem.uri;

                            if (activity.audioCacheService.isLoaded(playlistItemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemUri);

                                if (cacheItem.cached)
                                {
                                    // If there is no cache file, clear the cached flag.
                                    boolean cacheFileExists = cacheMedia &&
                                            activity.cacheFileExists(cacheItem.fileName);

                                    if (!cacheFileExists)
                                    {
                                        activity.audioCacheService.setCached(playlistItemUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileExists = cacheMedia &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheFileExists)
                                    {
                                        activity.audioCacheService.setCached(playlistItemUri, true);
                                    }
                                    else
                                        // If there is an evicted or no cache file,
                                        // change display to download arrow.
                                    {
                                        activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object resultObj)
        {
            Boolean resultB = (Boolean) resultObj;
            boolean result = resultB.booleanValue();

            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The seek bar is looked up on every call, and nothing happens without it. If the service does
     * not hold this playlist, the controls reset to 0:00 and no_track and seeking is disabled.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // A prepared track sets the seek range to its duration and fills both times, using 0:00
        // for -1. The title is set only when it is missing or shows no_track, and the progress
        // ticker is started if playing.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());

            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPos = audioService.getCurrentPosition();
            String time = "";

            if (currentPos != -1)
            {
                seekBar.setProgress(currentPos);
                time = TimeFormatter.format(currentPos);
            }
            else
            {
                seekBar.setProgress(0);
                time = "0:00";
            }

            setCurrentTime(time);

            int dur = audioService.getDuration();
            if (dur != -1)
            {
                time = TimeFormatter.format(dur);
            }
            else
            {
                time = "0:00";
            }
            setTotalTime(time);

            if (audioService.isPlaying())
            {
                // Set a runnable to run after the delay (1 second)
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        seekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time text follows the drag in every case.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

        updatePlayPauseButtons(audioService.isPlaying());
    }
}
