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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Activity that lists one playlist and drives AudioService for it. Commands go to the service as
 * start intents, and state comes back through a bound connection and local broadcasts. Shuffle and
 * repeat modes live in a named SharedPreferences file so they survive restarts. Most controls act
 * only while the service holds this playlist (same id); see isCurrentPlaylistPlaying.
 */
public class Audio468757 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    boolean showingTrackInfo;
    private boolean retainingInstance;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoLoader metadataTask;
    volatile String lastBadStreamUri;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks "not loaded yet"; onCreate fills it from AppInfo.
     */
    int accentColor = -1;
    /**
     * -1 means no ringtone request is waiting. The request code (1, 2 or 3) selects ringtone,
     * notification or alarm. It must stay in step with the context menu groups and with
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1, pendingTrackPosition = -1;
    private int toolbarColor;
    private int activeTint = -536870913, inactiveTint = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false, bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean titleVisible = false;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView titleView, currentTimeView, totalTimeView;
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean playlistExpandable, refreshPending;
    private CacheSyncTask cacheSyncTask;
    private static boolean flagEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private Toast toast = null;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. It is
     * played once both the service and the playlist are available.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private AudioService audioService;
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean progressStartPending;
    private MenuItem refreshMenuItem;
    private String statusText;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private CacheHandle cacheQueue;
    private View trackInfoView;
    /**
     * Called once the bind issued in onStart or playTrackAt completes. It refreshes the controls,
     * syncs the two playlists and carries out any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update the display
            refreshPlaybackUi();

            // If the current playlist is paused in the audio service then start the blinking
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // See if the playlists should be merged
            if (playlist != null && audioService != null) {
                // See if the audio service already has a playlist of its own loaded
                Playlist audioPlaylist = audioService.getPlaylist();
                // There are three outcomes. If the service holds a non-empty playlist with the
                // same id, the activity adopts that instance so both share one current index and
                // state. If the service holds nothing (null or empty), it takes the activity
                // playlist. If it holds a different playlist, that playlist is left as is here.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Compare the audio service playlist with the activity one.
                    if (playlist.hasSameId(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist so attach the activity one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // See what action should be taken, such as auto play
                if (autoPlayTrack >= 0) {
                    // Start playing the selected track
                    playTrackAt(autoPlayTrack);
                    // autoPlayTrack and refreshPending are one-shot flags. They are cleared once
                    // acted on, so a reconnect after onStop and onStart does not restart playback.
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Start playing the playlist from the first track
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The cache service gets its file names right after binding, before any download,
            // delete or offline call from this activity reaches it. The queue file name carries
            // this activity's name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio468757_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio468757.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheQueue = null;
        }
    };
    // Toggles the current time view to show a paused state
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // titleVisible is the blink phase of the current time view, not of the track
                // title. Each tick flips it, so the time is shown and hidden alternately.
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing. It therefore stops on pause or stop, and refreshPlaybackUi must post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar receives -1, which the view
                    // clamps to its minimum, and the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is written here so refreshList can scroll back to it after the
        // activity is rebuilt.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * The group id selects the action and the item id carries the playlist index. Group ids must
     * match those passed to menu.add in onCreateTrackContextMenu. Every handled group returns
     * true, even when its feature flag is off or nothing was done, so the event never reaches
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the AudioItem position in the list
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {  // set media as ringtone
                    if (ringtoneMenuEnabled) {
                        // On Android 6.0 and later, WRITE_SETTINGS is needed first. Without it the
                        // request is parked and resumed from onActivityResult after the system
                        // settings screen.
                        if (canWriteSettings()) {
                            prepareRingtoneAction(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {  // set media as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareRingtoneAction(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {  // set media as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareRingtoneAction(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                case 4: {  // share media
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String appTitle = AppInfo.getAppName(this, accentColor);
                                    shareText = getString(R.string.listening_to, appTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case 6: { // show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Must be set before showDialog(3), because onPrepareDialog reads it
                            // to choose and start the metadata loader.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 11: {  // download a remote track and play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {  // is a remote URI
                            int requestCode = IdGenerator.nextId();
                            Playlist localPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dev.app.hani.chakir.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX", Audio468757_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dev.app.hani.chakir.extra.TITLE", title);
                            }

                            // The filename must match the one used by loadPlaylist and
                            // savePlaylist, so the service reloads the same playlist.
                            Intent loadIntent = Audio468757_PlaylistManager.createLoadIntent(this, "Audio468757_playlist.json");
                            playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // Request codes come from IdGenerator because, with flags 0, a
                            // PendingIntent that matches an existing one is returned as the old
                            // one with its old extras. The match compares action, component and
                            // request code but ignores extras.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request travels as a DOWNLOAD intent, which starts the service
                                // if it is not running.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // Alert the user that unexpected error occurred
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                }
                case 12: {  // download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {  // is a remote URI
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case 13: {
                    // Unlike download and delete, cancelling a download needs the bound cache
                    // service. There is no intent fallback, so nothing happens before the service connects.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                }
                case 14:   // play approved individual URL
                case 15: {  // play approved local file
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause, stop and reset act on the player only when the chosen row is the
                // service's current track in this same playlist. For any other row, pause and stop
                // do nothing.
                case 16: {  // pause
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                }
                case 17: {  // stop
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                }
                case 18: {  // reset play position
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // For the playing track, both the player and the cached resume position go
                        // back to 0. For any other track only the cached position can be reset,
                        // and only while the cache service is bound.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setResumePosition(playlist.getItemUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setResumePosition(playlist.getItemUri(itemId), 0);
                            updated = true;
                        }

                        // Rows are redrawn only when a position was actually reset, so they show
                        // the new resume point.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {  // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }

        // An item id of -1 carries no list index and is left to super.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio468757_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout root already has, instead of replacing it
            // with the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button is reused if already found, so the listener sits on the same view that
        // updatePlayPauseButtons toggles.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleToggleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleToggleButton != null) {
            shuffleToggleButton.setOnClickListener(this);
        }

        ImageButton repeatToggleButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatToggleButton != null) {
            repeatToggleButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. It is used here and elsewhere without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Load the saved state
        if (savedInstanceState != null) {
            // The keys below must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            // A non-null parcel means a metadata request was still running. The playlist load
            // below then treats it like an open track info dialog.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            // Get the last shown metadata
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Get the position of the track info text scroll view
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle the passed intent
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Look for AutoPlay
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Check for playlists
        refreshPending = false;
        // There are three start paths. With the manager idle and an expandable source, a saved
        // copy is requested, and PLAYLIST_LOADED or PLAYLIST_NOT_LOADED continues the work. With
        // the manager idle and a fixed source, the playlist is built here synchronously. A
        // manager still loading or expanding takes the else branch.
        if (!Audio468757_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if a playlist needs to be generated from text lists
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio468757_track_types, R.array.Audio468757_track_files);
            if (playlistExpandable) {
                // Set the sync action pending
                needRefreshAction = true;

                // The day limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range
                // before it widens to long. 0 is used while track info is on screen or loading.
                long maxAgeMillis;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Accept any age
                    maxAgeMillis = 0;
                } else {
                    // Only less than a day old
                    maxAgeMillis = 24 * (60 * (60 * 1000));
                }

                // Load the saved playlist from internal storage
                loadPlaylist(maxAgeMillis);
            } else {
                // Generate a playlist from the static text lists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The resource path and arrays must match those in expandPlaylist, so both paths
                // build the same tracks.
                expander.resourcePath = "Audio468757/playlist_896953_532887_468757";

                // Source files, titles, descriptions and track types
                Playlist.PlaylistExpander configured = expander.withResources(this, R.array.Audio468757_track_files, R.array.Audio468757_track_titles, R.array.Audio468757_track_descriptions, R.array.Audio468757_track_types);

                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;

                configured.playlistMode = loadShuffleMode();
                configured.repeatMode = loadRepeatMode();
                configured.ownerClassName = this.getClass().getName();

                // Generate the playlist
                playlist = configured.build();

                // Display the playlist
                refreshList();
            }
        } else {  // the manager is still loading or expanding
            // After recreation the flags come from the saved state; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio468757_track_types, R.array.Audio468757_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Until the manager's broadcast comes, the playlist it holds is shown.
            playlist = Audio468757_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) refreshList();

            // An expansion started before the activity was recreated keeps running in the manager
            // service. The spinner is restarted to match, and PLAYLIST_EXPANDED stops it.
            if (Audio468757_PlaylistManager.isExpanding(this)) {
                // The playlist is currently being expanded
                // so start the spinning refresh action.
                startRefreshIcon();
            }
        }

        // Assign the hardware volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad banner
        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adFrame);

        // Rotation at creation time; it stays -1 if no display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks for the theme-derived tint until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad banner
        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adFrame);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If startRefreshIcon ran before
        // this menu existed, progressStartPending is still set and the spinner starts now.
        if (needRefreshAction) {
            // Set the refresh menu action item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the spinner
            if (progressStartPending) {
                startRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the spinner shown while metadata loads.
     * These ids must match every showDialog and removeDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case 2: {  // show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is created. onPrepareDialog and
                // onSaveInstanceState read trackInfoView, so it must refer to the current dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clear the showing track info flag
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface intf) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {  // progress spinner during track info request
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the dialog also cancels the asynchronous task.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a loader is running. removeDialog
                        // then discards the spinner, so the next showDialog(3) creates a fresh
                        // one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The running loader is cancelled so it stops before the activity goes away. Instance state is
     * saved before onDestroy, so clearing pendingTrackItem here does not lose a request that a
     * recreated activity restarts.
     */
    @Override
    protected void onDestroy() {
        TrackInfoLoader loader = metadataTask;
        if (loader != null) {
            loader.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The list position is saved before the new playlist replaces the old one. The spinner
            // then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh: {  // refresh playlist
                // Record the playlist and current position
                savePlaybackState();

                // Begin building the new playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            // The repeat options do nothing without a playlist, and the item then falls through to
            // super.
            case R.id.repeat_mode_all: {  // repeat all songs
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {  // repeat current song
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            // The preferred source is the service's now-playing text, skipped when it is empty or
            // the "no track" placeholder; a web link's URI is appended. Without a prepared service
            // the playlist's current row is used, and the app title is the last resort.
            case R.id.share: {  // share the current track
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // See if there is a current playlist track
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, accentColor);
                    shareText = getString(R.string.listening_to, appTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                result = true;
                break;
            }
            // result stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them after the mode is set.
            case R.id.shuffle_mode_off: {  // play list in sequential order
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: { // play list in random order
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Order the service to stop playing
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            default:
                result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The checks follow the saved preferences rather than the playlist fields, because
     * setShuffleMode and setRepeatMode write the preferences on every change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Initialize the shuffle menu check
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                MenuItem currentShuffleMenuItem = shuffleMenu.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentShuffleMenuItem != null) currentShuffleMenuItem.setChecked(true);
            }
        }

        // Initialize the repeat menu check
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int selectedId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem currentRepeatMenuItem = repeatMenu.findItem(selectedId);
                if (currentRepeatMenuItem != null) currentRepeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {  // show track info

                // Fields are filled only while showingTrackInfo is set; the dismiss and cancel
                // listeners in onCreateDialog clear it.
                if (showingTrackInfo) {
                    // Populate the track info dialog
                    if (trackInfoView != null) {
                        TextView textView;

                        // Set the track title
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String trackTitle;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                trackTitle = trackInfoTitle;
                            } else {
                                trackTitle = getString(R.string.track_has_no_title);
                            }

                            textView.setText(trackTitle);
                        }

                        // Set the artist
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional field hides its heading, divider and text together when
                        // empty or null, so no empty section appears. The same rule repeats for
                        // album, year, SHOUTcast and description.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the album
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the year
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the SHOUTcast additional data
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the description
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // While the dialog is being prepared the ScrollView has no
                                    // laid-out content to scroll. Posting delays the restore until
                                    // after layout, so the saved offset can take effect.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // There are three loaders. Live streams fetch metadata from the stream URI, assets are
            // read through a file descriptor, and anything else is read from its URI. Each stores
            // itself in metadataTask so the spinner's cancel listener and onDestroy can cancel it.
            case 3: {  // get track info
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Streams whose page is known to be unreadable are not analyzed again
                        if (isNotLastBadStream(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            Fetcher.Callback loadListener = new Audio468757_TrackFetchCallback(this, audioItem);

                            Fetcher loader = new Fetcher(loadListener);
                            metadataTask = loader;
                            loader.execute(audioItem.uri);
                        } else {
                            // TrackInfo.empty() makes setTrackInfo fall back to the item's own
                            // title and description, with no network request.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        // Get the track item info
                        pendingTrackItem = audioItem;

                        // Asynchronous internal info loader
                        InfoCallback loadListener = new Audio468757_TrackMetadataCallback(this, audioItem);

                        if (audioItem.isAsset()) {  // is an asset file

                            // Launch the loader
                            AssetInfoLoader loader = new AssetInfoLoader(loadListener);
                            metadataTask = loader;
                            try {
                                // Prefix the playlist folder if any
                                String trackPath = audioItem.uri;
                                // A non-empty folder is joined to the URI with "/"; for example,
                                // folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackPath = folder + "/" + trackPath;
                                }

                                loader.execute(getAssets().openFd(trackPath));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // Both fields are cleared so a saved state does not restart the
                                // failed request.
                                metadataTask = null;
                                pendingTrackItem = null;

                                // Asset is missing
                                if (handler != null) {
                                    // Posted rather than called directly because this runs inside
                                    // onPrepareDialog for dialog 3. showDialog shows the dialog
                                    // after preparing it, so the removal has to run afterwards or
                                    // the spinner would appear anyway.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Audio468757_ShowTrackInfoTask(Audio468757.this, audioItem).run();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Launch the loader
                            FileInfoLoader loader = new FileInfoLoader(loadListener);
                            metadataTask = loader;

                            loader.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Close the dialog
                    if (handler != null) {
                        // With nothing to load, the spinner would otherwise stay up. The removal
                        // is posted for the same reason as above.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new Audio468757_TrackInfoFailureTask(Audio468757.this).run();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The request code is the ringtone kind chosen in the context menu (1 ringtone, 2
     * notification, 3 alarm). pendingTrackPosition is the row stored by prepareRingtoneAction.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every result, granted or not, so a later grant cannot act on an old row.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked. An expanded but unsaved playlist is rebuilt, and
        // a saved one is reloaded if it is under 86,400,000 ms (one day) old. Other statuses are
        // left alone.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio468757_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * (60 * (60 * 1000));
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save any current getting track info
        if (pendingTrackItem != null) {
            // The item is stored as a Parcelable so onCreate can restore it and restart the
            // request.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save the last bad extended HTML text
        outState.putString("LastBad7Html", lastBadStreamUri);

        // Save whether the track info is being shown
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up. Otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo) {
            // Save the track info view scroll position
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so another onStart before
            // onServiceConnected arrives does not bind a second time. Both flags are reset in
            // onStop.
            bindRequested = true;

            // Binds with the START action; BIND_AUTO_CREATE creates the service if it is not
            // running.
            final Intent aservice = new Intent("com.dev.app.hani.chakir.audio.action.START", null, this, AudioService.class);
            aservice.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
            bindService(aservice, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the service receiver
        if (audioServiceReceiver == null) {
            // Set up all the broadcast actions
            final IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.hani.chakir.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is registered only when its field is null, and onStop unregisters and
            // clears it, so an onStart/onStop pair never registers twice. They use
            // LocalBroadcastManager, so only senders in this process reach them.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register the ringtone setter broadcast receiver
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.hani.chakir.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        // Create the playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Register for messages
            final IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the UI
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio468757_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is written back only when the manager is not saving or expanding.
            savePlaylist();
        }

        // Cancel any existing cache sync tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too. The bind flags are reset so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Close the service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Close the ringtone setter receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Close the playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release the views
        titleView = null;
        // Dropping the cached views makes the next refresh look them up again. A null titleView
        // also makes refreshPlaybackUi reload the title.
        seekBar = null;

        stopRefreshIcon();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Returns false for a null URI and for the URI recorded in lastBadStreamUri; only those skip the
     * live-stream metadata request.
     */
    private boolean isNotLastBadStream(String uri) {
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio468757_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onTrackClick(final int listIndex) {
        // Negative indices are ignored.
        if (listIndex < 0) return;

        // Play the selected track
        playTrackAt(listIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        // Rows outside the playlist get no menu at all. The group ids here are the ones matched in
        // onContextItemSelected, and the list index goes in as the item id. The ringtone entry
        // needs telephony; notification and alarm entries do not.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                // Set the menu title as the track's name
                menu.setHeaderTitle(audioItem.title);

                // Add show info menu item
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                // Add the ringtone menu item
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                // Add the notification ringtone menu item
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                // Add the alarm ringtone menu item
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                // Add the share menu item
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Here "playing" means only that the service holds a playlist with this id, whatever its play
     * state. Most controls check this before acting.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.hasSameId(audioService.getPlaylist());
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the current list position to shared preferences
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible (for example, one row is taller than the list), this
            // returns -1. 0 is stored instead so the restore scroll stays in range.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // getPreferences is a file private to this activity class, separate from the named
            // file in getPrefs that holds the modes. commit writes synchronously.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);

                    // Save the playlist state if there is a current list
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must be one of the enum constants; valueOf throws
            // IllegalArgumentException for anything else. The saved preference wins over the
            // playlist and service modes.
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        // valueOf never returns null, so this fallback is reached only when getPrefs returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.hani.chakir.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Updates the local playlist, the service playlist, the icon and the saved preference, in that
     * order. The toast text is optional.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toast) {
        Playlist localPlaylist, servicePlaylist;

        // Set the local playlist mode
        localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }

        // Set the shared playlist mode if any
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // When both references are the same object, or the local shuffle already left them
                // in the same order, a second shuffle would reorder the list the service is
                // playing from, so it is skipped.
                if (localPlaylist == null || !servicePlaylist.hasSameOrder(localPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the playlist mode setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted so that loadShuffleMode, onPrepareOptionsMenu and the next expansion
                // all see the new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same order as setShuffleMode: service, local playlist, icon, preference, then the optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The manager service builds the playlist in the background. With SAVE_AFTER_EXPANDING it
     * writes the result to the same JSON file that loadPlaylist reads, then reports back with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The playlist manager service generates the playlist and saves it
        Intent intent = new Intent("com.dev.app.hani.chakir.Audio468757.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio468757_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Playlist expander settings
        expander.resourcePath = "Audio468757/playlist_896953_532887_468757";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The base playlist, with this activity's modes and owner, is handed to the manager before
        // the start intent is sent.
        Audio468757_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pack the playlist resources
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468757_track_files);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468757_track_titles);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468757_track_descriptions);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468757_track_types);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468757_playlist.json");
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the refresh icon
        startRefreshIcon();
    }

    /**
     * With no menu yet, the request is recorded in progressStartPending and carried out later by
     * onCreateOptionsMenu.
     */
    private void startRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * The pending flag is cleared either way, so a later menu build does not start a spinner for
     * work that has already ended.
     */
    private void stopRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved playlist
        Intent intent = new Intent("com.dev.app.hani.chakir.Audio468757.PlaylistManager.action.LOAD", null, this, Audio468757_PlaylistManager.class);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468757_playlist.json");
        // The age limit is sent in milliseconds; see onCreate and onRestart for the values used.
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // Save the playlist to internal storage
        Intent intent = new Intent("com.dev.app.hani.chakir.Audio468757.PlaylistManager.action.SAVE", null, this, Audio468757_PlaylistManager.class);
        intent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468757_playlist.json");
        // Handed over before the SAVE intent is sent, as in expandPlaylist.
        Audio468757_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The playlist cursor moves even when nothing can be played. Playback starts only when there
     * is an adapter row and a connected service.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(listIndex) : null;
        // The service gets this playlist before the play intent, so TRACK_INDEX refers to the same
        // list. Clearing titleView below makes the next refresh show the new track's title.
        if (track != null && audioService != null) {
            // Notify the audio service of the playlist sync
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", listIndex);

            // Start playing the selected track
            startService(playerIntent);

            // Force a title refresh
            titleView = null;

            // Bind the service if necessary
            if (!serviceBound) {
                // The play intent doubles as the bind intent. The method returns right after
                // binding because onServiceConnected refreshes the UI once the bind completes.
                bindRequested = true;
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Only a service playing this playlist may drive the bar; otherwise everything is
            // reset to the idle look.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, or it shows nothing or
                    // the placeholder, so text already on screen survives a refresh.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // Set the current position from the service audio player
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // Set the length
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // Restarts the once-a-second updater, which stops itself on pause.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {  // audio not prepared yet
                    seekBar.setProgress(0);
                }

                // fromUser separates drags from the updater's setProgress calls. A drag seeks only
                // while this playlist is still the service's, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {  // The audio service is not playing this playlist

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Stop the blinking state
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only for this playlist. Exactly one of play and pause is
        // visible.
        if (isPlaying) isPlaying = isCurrentPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                }
                // Shuffle keeps the current drawable and changes only the tint.
                case SHUFFLE: {
                    color = activeTint;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so onSaveInstanceState and the title checks see
        // the last text.
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Leaves the time visible whatever phase the blink stopped in.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter is created once; later calls swap in the current playlist instead of rebuilding
     * the list.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio468757));
        } else {  // update
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Seek to the saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the first fully visible row saved by savePlaybackState, or to 0 if
            // none was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // See if the autoplay track needs to be initiated
        if (playlist != null && audioService != null) {
            boolean sharedPlaylist;

            if (autoPlayTrack >= 0) {
                sharedPlaylist = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !sharedPlaylist). Auto-play starts when the service is stopped, or when it is
                // paused on a different playlist. It never starts while anything is playing, or
                // while this playlist is the paused one.
                if (audioService.isStopped() || audioService.isPaused() && !sharedPlaylist) {
                    // Play the selected track
                    // unless a track of this playlist is paused.
                    playTrackAt(autoPlayTrack);
                }
                // The auto-play request is used up here even when the condition above declined to
                // play, so a later refreshList or service connection will not replay it.
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                sharedPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sharedPlaylist) {
                    // Start playing the tracks
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Below Android 6.0 there is no runtime WRITE_SETTINGS check, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Preconditions are checked in order: mounted external storage, a playlist, a valid row, not a
     * live stream, and telephony for the plain ringtone only. Each failure shows a toast instead
     * of starting SetRingtoneService.
     */
    private void setRingtoneFromItem(int listIndex, int ringtoneType) {
        // Make sure external storage is read-write
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {  // is a live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {  // not a live stream
                        // Make sure a phone is present before trying to set the ringtone
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present; PHONE_TYPE_NONE marks
        // devices without one.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks that the cache file of an item exists
    private boolean isCacheFileValid(String fileName) {
        // Only existence is checked, not size or content. Null or empty names count as invalid,
        // and a null cache service makes every file invalid.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * The request is stored first so onActivityResult (request code 50) can resume it. Every path
     * except accepting clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
        // Save the pending request and index parameters
        // so the action can resume after the setting is enabled.
        pendingRequestCode = requestCode;
        pendingTrackPosition = listIndex;

        // Notify the user the app needs permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {  // decline
                        // Cancel the pending request and index
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {  // accept
                        // Open the write settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.hani.chakir"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        // Cancel the pending request and index
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel the pending request and index
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * The parameters are stored before any prompt because onRequestPermissionsResult reads
     * pendingTrackPosition. requestCode is both the ringtone kind (1, 2, 3) and the permission
     * request code.
     */
    private void prepareRingtoneAction(int requestCode, int listIndex) {
        // Save the current parameters
        // so the operation can be started if permission is granted.
        pendingRequestCode = requestCode;
        pendingTrackPosition = listIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when Android reports that the user needs an
            // explanation. Accepting sends the same request as the else branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {  // decline
                                // Cancel the pending request and index
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {  // accept
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio468757.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                // Cancel the pending request and index
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending request and index
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {  // Permission has already been granted
            // Perform the requested action
            switch (requestCode) {
                // With permission already held, the action runs at once and the pending values are
                // cleared below.
                case 1: {  // set as ringtone
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {  // set as notification sound
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {  // set as alarm sound
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cancel the pending request and index
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. prepareRingtoneAction checks the storage
                // permission next, so the user may be prompted again.
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    // Initiate ringtone setting action
                    prepareRingtoneAction(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                // The user declined so clear the pending data.
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // One Toast is reused so quick toggles replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {  // play
                if (audioService != null) {

                    // Notify the audio service of the playlist sync
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends 0 without a playlist; otherwise the playlist's current index, which
                    // can be -1.
                    int listIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", listIndex);
                    playerIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);

                    startService(playerIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {  // pause
                // Order the service to pause playing
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Order the service to stop playing
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {  // prev
                // With the service on this playlist, the service steps and plays. Otherwise only
                // the local cursor moves and rows are redrawn, without starting playback; next
                // works the same way.
                if (isCurrentPlaylistPlaying()) {
                    // Order the current audio service playlist to play the previous track
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {  // no audio service playlist, so just move the activity playlist
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {  // next
                if (isCurrentPlaylistPlaying()) {
                    // Order the current audio service playlist to play the next track
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {  // no audio service playlist, so just move the activity playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {  // toggle shuffle mode
                Playlist.PlaylistMode mode = loadShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        mode = Playlist.PlaylistMode.SHUFFLE;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                        mode = Playlist.PlaylistMode.SEQUENTIAL;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {  // toggle repeat modes
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void setTrackInfo(AudioItem audioItem, TrackInfo info) {
        // The check is by identity, so only the exact instance returned by TrackInfo.empty() is
        // treated as having no metadata. Any other TrackInfo must return a non-null song title,
        // since length() is called on it.
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String songTitle = info.getSongTitle();
            if (songTitle.length() > 0) {
                // The item title and song title are separated by a blank line, e.g. "Radio One",
                // two line separators, then "Some Song".
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + songTitle;
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Construct the SHOUTcast text
            StringBuilder shoutcastInfoText = new StringBuilder();
            // Any non-zero status reads as online. The listener counts and bitrate are formatted
            // into the string resources as given.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfoText.append(status).append(lineSeparator);
            shoutcastInfoText.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator);
            shoutcastInfoText.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator);
            shoutcastInfoText.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator);
            shoutcastInfoText.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = shoutcastInfoText.toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Everything else is blanked out because there is no other data
        trackInfoArtist = "";
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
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
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Can be called from a loader callback. The task fields are cleared at once, and all dialog
     * work is posted to the handler created with the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        // Clear the metadata loader
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide the progress dialog first
                    removeDialog(3);

                    // Order matters here. Dialog 3 is removed before the info dialog opens, and
                    // showingTrackInfo must be true before showDialog(2) because onPrepareDialog
                    // fills the fields only when it is set.
                    setTrackInfo(audioItem, info);

                    // Reset the position
                    trackInfoScrollY = 0;

                    // Set the showing track info flag
                    showingTrackInfo = true;

                    // Bring up the track info dialog
                    showDialog(2);

                    isNotLastBadStream(audioItem.uri);
                }
            });
        }
    }

    /**
     * Adjusts loadedPlaylist so the service can keep playing the same track, then gives it to the
     * service. Nothing happens without a service or a loaded playlist.
     */
    private void mergeWithServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist sharedPlaylist = audioService.getPlaylist();
            if (sharedPlaylist != null) {
                Playlist.syncState();
                // If the service playlist equals the activity's, its position already matches and
                // only the state copy below is needed.
                if (!sharedPlaylist.isEqualTo(playlist)) {
                    // A service playlist with another id is left alone. Returning here also skips
                    // the setPlaylist call at the end, so the service keeps what it is playing.
                    if (!sharedPlaylist.hasSameId(loadedPlaylist)) {
                        return;
                    }

                    // Find the playing track in the loaded playlist
                    int playlistIndex = sharedPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index still
                    // matches the service's current item. Otherwise the playing item is searched
                    // for in the loaded playlist, first as an item and then by URI; -1 means it
                    // was not found.
                    if (playlistIndex == -1 || !AudioItem.areSame(sharedPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = loadedPlaylist.indexOf(audioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index that was not found or is out of range leaves the loaded playlist's
                    // current index untouched.
                    if (loadedPlaylist.isValidIndex(playlistIndex)) {
                        loadedPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Reached whenever the service already holds a playlist, equal or not, so the
                // loaded playlist carries the live player state before it is handed to the
                // service.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int tintColor) {
        // -1 means no swatch colour, which leaves the controls background unchanged.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        // Apply the tint color where needed
        applyToolbarTheme(tintColor);
    }

    /**
     * tintColor -1 means none was given. If the theme attribute also fails to resolve (0),
     * activeTint keeps its previous value.
     */
    private void applyToolbarTheme(int tintColor) {
        if (tintColor == -1) {  // no tint given, so choose based on the theme
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeResId));
                activeTint = tintColor;
            }
        } else {  // use the specified color
            activeTint = tintColor;
        }
        // The inactive tint starts equal to the active one and is replaced only when a toolbar
        // theme is found.
        inactiveTint = activeTint;

        // Inactive indicator icons are derived from the toolbar theme
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, themeResId), activeTint);
        }

        // Update track title status text, total and current time fields, button tints
        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; with only album "B" it
     * gives "Song (B)". A web link appends its URI after a space, and without a title the URI
     * alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlaying = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Add information about the current track
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", ";
                            nowPlaying += album;

                            if (hasYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        } else if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else {  // no artist
                        if (hasAlbum) {
                            nowPlaying += album;

                            if (hasYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Checks every playlist item's cache record against the auto-cache and auto-download settings
     * and the service state, off the main thread. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio468757 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean notify = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Verify the cache settings against the current item cache state

                // Get the current settings
                boolean autoCache = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Get the current shared playlist
                    boolean sharedPlaylist = activity.playlist.hasSameId(
                            activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (sharedPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();

                    // isCancelled is tested on each item so a cancel from onStop ends the loop
                    // early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // serviceItem is AudioItem.empty() when the service plays another
                            // playlist, so a match only counts for the shared one.
                            boolean match = audioItem.isSameItem(serviceItem);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Check the highest priority file setting if any
                                if (cacheItem.cached) {  // cached cache
                                    // A forced record keeps its flag only while auto-cache is on
                                    // and its file exists; otherwise auto-caching is turned off
                                    // for it.
                                    boolean validCacheFile = autoCache && activity.isCacheFileValid(cacheItem.fileName);
                                    if (!validCacheFile) {  // could not verify the cache file
                                        activity.audioCacheService.setCached(uri, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {  // just autocache
                                    // A plain downloaded record becomes auto-cached when its file
                                    // checks out; otherwise its state returns to NONE. Both
                                    // outcomes request a redraw.
                                    boolean validCacheFile = autoCache && activity.isCacheFileValid(cacheItem.fileName);
                                    if (validCacheFile) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {  // could not verify the cache file
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notify = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued records are queued again only with auto-download on and a
                                // remote, non-live URI.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        // Is a remote uri
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!sharedPlaylist || !match)) {  // item is no longer playing
                                    // A record still marked PLAYING or STREAMING for a track the
                                    // service is no longer playing becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    notify = true;
                                }
                            }

                            // Check the current playlist for current item play state
                            if (sharedPlaylist && match) {
                                CacheItem.CacheState newState;
                                // The shared current item takes the service state. In any state
                                // other than playing or paused, continue leaves the record
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                // Enter the new state
                                activity.audioCacheService.setStatus(uri, newState);
                                notify = true;
                            }
                        }
                    }
                } else {  // verify only cached file state

                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Check the highest priority file setting if any
                                if (cacheItem.cached) {  // is cached cache
                                    boolean validCacheFile = autoCache && activity.isCacheFileValid(cacheItem.fileName);
                                    if (!validCacheFile) {  // could not verify the cache file
                                        activity.audioCacheService.setCached(uri, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {  // just autocache
                                    boolean validCacheFile = autoCache && activity.isCacheFileValid(cacheItem.fileName);
                                    if (validCacheFile) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notify = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(notify);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean bool) {
            // A cancelled task never redraws, even if records changed.
            if (!isCancelled()) {
                if (bool) {  // item cache state has changed

                    // Redraw the items in the current list
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for receiving status updates from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Service broadcasts are ignored unless the service holds this playlist, so playback
            // of another playlist never updates these controls.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.dev.app.hani.chakir.broadcast.STATE_CHANGED".equals(action)) {  // player state changed

                String stateName = intent.getStringExtra("com.dev.app.hani.chakir.extra.STATE");
                intent.getIntExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets progress to 0 before the
                    // track is ready.
                    case Preparing:  // preload track
                    {
                        // Set the title to the current track
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        // Update the UI
                        updatePlayPauseButtons(true);

                        // Stop the blinking state
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The title is blanked only when it shows something other than the
                    // placeholder.
                    case Stopped:  // Stop
                    {
                        // Reset the UI
                        resetProgress();
                        updatePlayPauseButtons(false);

                        // Stop the blinking state
                        stopBlink();

                        // Set the title to blank
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // A full refresh sets the duration and restarts the progress updater.
                    case Playing:  // Play
                    {
                        refreshPlaybackUi();
                        // Update the UI
                        updatePlayPauseButtons(true);

                        // Stop the blinking state
                        stopBlink();

                        break;
                    }
                    case Paused:  // Pause
                    {
                        updatePlayPauseButtons(false);

                        // Start the blinking state
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so they reflect the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED".equals(action)) {  // position
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int position = intent.getIntExtra("com.dev.app.hani.chakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {  // set text
                String title = intent.getStringExtra("com.dev.app.hani.chakir.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Blank the text if a stopped player already shows a track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED".equals(action)) {  // track changed

            } else if ("com.dev.app.hani.chakir.broadcast.ERROR".equals(action)) {  // track error
                String message = intent.getStringExtra("com.dev.app.hani.chakir.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.hani.chakir.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the activity's, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Attach the loaded playlist to the service unless it is playing another playlist
                boolean attachToService = true;
                // This decision is made before playlist is replaced below, so it compares the
                // service playlist with the activity's previous playlist. A service with no
                // playlist counts as attachable; a null service never does.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio468757_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffleMode;

                    // Merging may already hand the playlist to the service; the attach below
                    // repeats that only when the earlier check allowed it.
                    mergeWithServicePlaylist(playlist);
                    refreshList();

                    // Set the toggle buttons
                    updateModeIcons();

                    // A loaded playlist is saved back after its modes and merged position are
                    // applied. An expanded one is not saved here, because the manager already
                    // saved it after expanding.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // If the audio service is paused then display that in the UI
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Start the blinking
                        startBlink();
                    }
                }
            } else if ("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start generating a playlist
                expandPlaylist();
            } else if ("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Attach the expanded playlist to the service unless it is playing another playlist
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio468757_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    refreshList();

                    // Update the toggle buttons
                    updateModeIcons();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the spinning icon
                stopRefreshIcon();
            } else if ("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.hani.chakir.Audio468757.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateCode = intent.getStringExtra("com.dev.app.hani.chakir.PlaylistManager.extra.STATUS");
                if (stateCode != null) {
                    // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING stops the
                    // spinner, because only expansion starts it.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateCode);
                    switch (state) {
                        case ERROR_EXPANDING: {
                            stopRefreshIcon();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
