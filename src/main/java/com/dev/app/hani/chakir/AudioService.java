/*
 * Plays the tracks of a shared Playlist through one MediaPlayer, driven by start intents and by
 * its own prepared, completion and error callbacks. Every change of state, track, text, position
 * or error goes out as a local broadcast, and while playing it keeps a foreground notification. A
 * PLAY for another playlist id is parked in the pending fields while the load PendingIntent is
 * sent. A playlist manager later calls onPlaylistLoaded or onPlaylistExpanded from its worker
 * thread, and the static instance and mainHandler carry that call back to the running service. A
 * cached download in the CACHE_FILE index is played in place of its remote uri.
 */
package com.dev.app.hani.chakir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it holds in the background. Screens bind to it to share the playlist, start it
 * with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.dev.app.hani.chakir.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_player";
    /** The cache index the screens' cache service keeps downloads in. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final int NOTIFICATION_ID = 1;

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The service that runs, for the managers' static hooks, which come on their worker threads. */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next prepared track starts, in ms. */
    public int startPosition;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; the position getters and seekTo
     * rely on it.
     */
    private volatile boolean prepared;
    private volatile String nowPlayingText = "";
    private volatile boolean streaming;
    private boolean autoPlay;
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;

    /** A PLAY for a playlist the service does not hold waits here until the playlist is loaded. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set; -1 means the playlist's current track.
     */
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;
    /**
     * Registered by waitForPlaylist when the PLAY intent names a manager prefix, and unregistered
     * by stopWaiting.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Drops any waiting receiver from the local broadcaster before the service goes away.
        stopWaiting();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Only a PLAY that names a playlist id other than the one held waits. Example: with
            // playlist "a" held, a PLAY for "b" waits, while a PLAY for "a" with index 2 plays
            // track 2 at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopWaiting();
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false, NEXT changes nothing here.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // PREVIOUS always plays whatever index previous leaves current, even if the index
                // did not move.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    //-------------------------------------------------------------------------------------------------------------

    /**
     * Called by a playlist manager on its worker thread once it loaded a playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread so the pending fields and the player are touched there;
        // instance is read when the task runs, not when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A loaded playlist is taken only if its id is the one a PLAY is waiting for; any
                // other load is ignored.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    service.stopWaiting();
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread once it expanded the playlist it was given.
     * The expanded copy is saved next, so a PLAY waiting for that playlist asks for it again.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                    // Resends the same load PendingIntent; if it is gone or cancelled, the wait
                    // ends with an error.
                    service.sendLoadIntent();
                }
            }
        });
    }

    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // Ends any earlier wait first, so at most one receiver and one pending request exist at a
        // time.
        stopWaiting();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            // the playlist can't be had: give up waiting. One that is not found may still be
            // expanded by its screen, after which onPlaylistExpanded asks for it again.
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    stopWaiting();
                    sendError(getString(R.string.error_no_playlist));
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The title shows as the now-playing text while the playlist loads.
            setNowPlayingText(title);
        }
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        // Without a load intent there is no way to get the playlist, so the wait ends at once with
        // error_no_playlist.
        if (pendingLoadIntent == null) {
            stopWaiting();
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void stopWaiting() {
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    //-------------------------------------------------------------------------------------------------------------

    /**
     * Plays the track at index, or the current one for -1. The paused current track resumes.
     */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // Example: for -1 with a valid current index 3, track 3 plays; with no valid current
            // index, track 0 plays.
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        // Resuming needs the paused state, the same index and the same item by uri and title. If
        // the playlist changed under a paused player, the item check fails and the new track is
        // prepared from the start.
        if (state == PlaybackState.Paused && p.isCurrentIndex(index) && AudioItem.areSame(currentItem, p.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            showNotification();
            return;
        }
        if (!p.isValidIndex(index)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        // The old player is released before a new one is built, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        currentItem = item;
        // Listeners hear TRACK_CHANGED, the title and Preparing before the data source is set, so
        // a failure below follows these with an error and Stopped.
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "albums/one" and uri "a.mp3" open the asset "albums/one/a.mp3";
                // an empty folder uses the uri alone.
                String path = TextUtils.isEmpty(p.folder) ? item.uri : p.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String copy = cachedCopy(item);
                // streaming is true only for a remote uri with no usable cached copy; a local file
                // path plays without it.
                streaming = copy == null && item.isRemote();
                player.setDataSource(copy != null ? copy : item.uri);
            }
            // Preparation runs in the background, and onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Can't play " + item.uri, e);
            fail(getString(R.string.error_playing_track, item.title));
        }
    }

    /**
     * The downloaded copy of a track, or null.
     */
    private static String cachedCopy(AudioItem item) {
        // Uses only the map AudioCacheService holds in memory under CACHE_FILE; the file on disk
        // is not read here.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            // An index entry whose file is gone falls back to the original uri.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Applied once and then reset, so the next track starts from 0. Example: seekTo(30000)
        // while Preparing starts this track at 30 s.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        // next decides what follows, given the reason TRACK_ENDED; if it returns false, playback
        // stops and the text clears.
        if (p != null && p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(p.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        fail(getString(R.string.error_playing_track, item != null ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Unlike stop, it keeps the now-playing text, so the failed track's title stays shown beside
     * the error.
     */
    private void fail(String message) {
        releasePlayer();
        sendError(message);
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void pause() {
        // Only a playing track pauses; the position sent lets screens show where it stopped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            sendPosition();
        }
    }

    private void stop() {
        releasePlayer();
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        // prepared goes false first, so getCurrentPosition and getDuration return -1 and seekTo
        // stores startPosition until a new player is prepared.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            // The state is mirrored into the playlist, so anyone sharing that instance sees it.
            p.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type extra always carries PlayerType.STREAM's ordinal.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void sendPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private void showNotification() {
        Intent open = new Intent();
        Playlist p = playlist;
        if (p != null && p.ownerClassName != null) {
            open.setClassName(this, p.ownerClassName);
        } else {
            // Without an owner class, the app's launch intent is used; if that is null, the
            // notification has no tap action.
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(open != null ? PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE) : null)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Called on each start and resume, so the same id replaces the notification with the
        // current title.
        startForeground(NOTIFICATION_ID, notification);
    }

    //-------------------------------------------------------------------------------------------------------------

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The running service, or null. */
    static AudioService getInstance() {
        return instance;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the instance it is given; with auto-play on, its current track starts.
     */
    public void setPlaylist(Playlist p) {
        // The reference is kept as given, so setState and setRepeatMode change the caller's
        // playlist too.
        playlist = p;
        if (autoPlay && p != null) {
            play(-1);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track comes over the network.
     */
    public boolean isStreaming() {
        // Reads false once stopped, even though streaming keeps its last value until the next
        // play.
        return state != PlaybackState.Stopped && streaming;
    }

    public int getCurrentPosition() {
        // Returns -1 while no prepared player exists, so a released player is never called.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Before preparation, the target is kept and onPrepared applies it.
        if (prepared) {
            player.seekTo(ms);
            sendPosition();
        } else {
            startPosition = ms;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.PlaylistMode getShuffleMode() {
        Playlist p = playlist;
        // Without a playlist these report SEQUENTIAL and OFF, and setRepeatMode does nothing.
        return p != null ? p.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }
}
