/*
 * Shows one playlist of audio tracks and drives their playback through a bound AudioService, with
 * a second bound AudioCacheService for downloads and cached copies. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves an expandable playlist, unbinds
 * the services and unregisters the receivers. The playlist is either built at once from resource
 * arrays or comes from Audio468827_PlaylistManager through LOAD and EXPAND service intents, whose
 * results return as broadcasts. The playlist field, audioService, audioCacheService and the cached
 * widgets are state shared by the connection callbacks, the receivers, the click handlers and
 * CacheSyncTask. The per-track context menu leads to track info dialogs, ringtone, notification or
 * alarm setting, sharing and cache actions.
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

/** An activity that gives the user some control over the playback of a music file. */
public class Audio468827 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
   private static boolean enabled = true;
   /**
    * One static checker serves every instance; isParentReachable asks it whether a parent screen
    * is reachable for this activity, passing the key "material".
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from the string-array resource R.array.activity_000_classes
      // rather than from code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   
   /**
    * Holds the last toolbar colour received in onToolbarSwatchReady other than -1, and is painted
    * onto the music controls bar.
    */
   private int toolbarColor;
   
   // Track info displayed in a dialog
   private View trackInfoView;
   /**
    * Scroll offset of the track-info dialog, so it reopens where it was; onSaveInstanceState reads
    * it live from the view and onPrepareDialog posts a scroll back to it. The info view itself is
    * inflated in onCreateDialog for id 2 and stays null until then.
    */
   int trackInfoScrollY;
   /**
    * These six strings feed the info dialog: fillTrackInfo or clearTrackInfo set them, onCreate
    * restores them from the bundle, and onPrepareDialog hides any section whose string is null or
    * empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The track whose info is being fetched while progress dialog 3 shows. It is saved as the
    * "GettingTrackInfo" parcelable so a recreated activity can restart the fetch. showTrackInfo,
    * finishTrackInfoLoading and the dialog's cancel listener clear it.
    */
   AudioItem pendingItem;
   /**
    * The running info loader (a Fetcher, AssetInfoLoader or FileInfoLoader); onDestroy and the
    * cancel listener of dialog 3 cancel it through this field.
    */
   TrackInfoLoader infoTask;
   /**
    * A live stream whose uri equals this value is not fetched again and goes straight to an empty
    * info dialog. It is carried across recreation under the "LastBad7Html" key, and volatile makes
    * any write from another thread visible to the main thread.
    */
   volatile String lastBadStreamUri;
   /**
    * True while info dialog 2 is on screen. Its OK button and cancel clear it. When restored as
    * true, onCreate loads the playlist with a max age of 0 instead of 24 hours.
    */
   boolean showingTrackInfo;

   /**
    * The last text given to setTrackTitle, kept even when the title view is missing. Several
    * branches compare it with R.string.no_track to decide whether a real title is showing, and it
    * is saved under "StatusText".
    */
   private String statusText;
   /**
    * Each receiver is created and registered in onStart only while its field is null, and
    * unregistered and nulled in onStop, so no receiver is registered twice.
    */
   private AudioServiceReceiver audioReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Started anew each time the cache service connects and cancelled in onStop.
    */
   private CacheSyncTask cacheTask;
   /**
    * Set from the binder in onServiceConnected and nulled only in onDestroy, so after unbinding it
    * can still hold the old service; serviceBound tells whether the binding is live.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Set true when bindService is called rather than on connection, so a second onStart before the
    * connection arrives does not bind again.
    */
   private boolean cacheBound;
   /**
    * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId and the share actions
    * pass it to AppInfo.getAppName.
    */
   int defaultColor = -1;
   /**
    * True when Playlist.isExpandable says the track arrays need expanding. Then the playlist goes
    * through the manager's LOAD, EXPAND and SAVE intents instead of being built in memory. It also
    * controls saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true and both the service and the playlist are present, track 0 starts playing; it is
    * reset each time it is used so the start happens once.
    */
   private boolean expandOnResume;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The toolbar refresh item. It is null before the menu is built or when the refresh action is
    * removed; showRefreshing then only sets progressWhenReady.
    */
   private MenuItem refreshItem;

   /**
    * Remembers that the refresh spinner was asked for while refreshItem was null, so
    * onCreateOptionsMenu can show it once the item exists; it is saved across recreation.
    */
   private boolean progressWhenReady;
   /**
    * Keeps the refresh action in the options menu; onCreate sets it only for expandable playlists.
    */
   private boolean needRefresh;

   /**
    * The list this screen shows. It may differ from the service's playlist, and hasSameId decides
    * whether both are the same list.
    */
   private Playlist playlist;

   /**
    * Dropped when the cache service disconnects.
    */
   private CacheHandle cacheHandle;

   /**
    * Widget fields are found lazily with findViewById and then cached; onStop nulls seekBar and
    * trackTitleText so they are looked up again after a restart.
    */
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView trackTitleText;
   private ImageButton playButton; 
   private ImageButton pauseButton;
   
   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) and track position held while a permission
    * dialog or the system settings screen is open; -1 means no request is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;

   /**
    * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
    */
   private Toast toast = null;

   /**
    * selectedColor tints active controls and normalColor tints inactive mode indicators;
    * applyThemeColors recomputes both from the theme or the toolbar swatch.
    */
   private int selectedColor = 0xDFFFFFFF;
   private int normalColor = 0xDFFFFFFF;

   /**
    * serviceBound turns true on connection, while serviceStarting marks a bindService call still
    * waiting for it. onStart binds only when both are false, and onStop unbinds when either is
    * true.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   
   /**
    * These flags decide which context menu actions are added and handled and whether the share
    * button stays in the toolbar.
    */
   private boolean showRingtoneAction = true;
   private boolean showNotificationAction = true;
   private boolean showAlarmAction = true;
   private boolean showShareAction = true;
   private boolean showShareButton = true;
   
   /**
    * Flipped on each blinker tick to alternate the current time between visible and invisible.
    */
   private boolean blinkVisible = false;

   /**
    * Created with the activity, so it posts to the main thread; loader callbacks use it to show
    * dialogs.
    */
   private final Handler mainHandler = new Handler();
   
   /**
    * Display rotation read at the end of onCreate.
    */
   private int lastRotation = -1;

   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used once,
    * then reset to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Runs once the player binding completes: it adopts the service, draws its state, then
    * reconciles this screen's playlist with the one the service holds.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
            IBinder service) {
         // The service is expected to return a ServiceBinder whose serviceReference yields the
         // AudioService.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceReference.get();
         serviceBound = true;
         // Draws the service's current state before the playlist is reconciled, so the controls
         // leave the stopped layout as soon as possible.
         refreshControls();
         // A paused track of this playlist shows as a blinking current time.
         if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            // Paused
            startBlink();
         }
         if (playlist != null && audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // A service with no tracks receives this playlist, with autoplay off and start
            // position 0, so binding alone never starts playback.
            if (audioPlaylist == null || audioPlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.hasSameId(audioPlaylist)) {
               // When the service already holds the same list, its instance replaces ours so the
               // current index and state match what is playing, and the adapter is switched to it.
               playlist = audioPlaylist;
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               // Update adapter with newer playlist
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(audioPlaylist);
               }
            }
            // An index from the launching intent wins over expandOnResume; both are cleared after
            // use so a later reconnection does not start playback again.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               expandOnResume = false;
            } else if (expandOnResume) {
               playTrackAt(0);
               expandOnResume = false;
            }
         }
         // Shuffle and repeat icons are drawn from the saved preferences.
         updateIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };
   
   /**
    * On connection the cache service receives its data file names, and a CacheSyncTask starts to
    * reconcile the cache state of this playlist's tracks.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
            IBinder service) {
         ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceReference.get();
         cacheBound = true;
         // Both names are fixed strings; the preload file carries this activity's class name.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.preload("Audio468827_cache.dat");

         // The task reads this activity's fields from a background thread, so activity must be set
         // before execute.
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Audio468827.this;
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         // The cache handle is tied to the connection and is dropped with it.
         cacheHandle = null;
      }
   };

   /**
    * The playlist object goes through the manager's static setter and the intent carries only the
    * action and the file name; the setter runs first so the playlist is in place before the
    * service is started.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.dev.app.hani.chakir.Audio468827.PlaylistManager.action.SAVE", null, this, Audio468827_PlaylistManager.class);
      saveIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468827_playlist.json");
      Audio468827_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Saving is skipped while the manager reports it is already saving or expanding.
      if (playlistExpandable && !Audio468827_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      // The sync task is cancelled before the cache service is unbound, since it calls that
      // service from the background.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // serviceStarting counts too: bindService was called, so the binding must be released even
      // if onServiceConnected never ran.
      if (serviceBound || serviceStarting) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Nulling these forces a fresh findViewById after the next start.
      trackTitleText = null;
      seekBar = null;
      // Clears the toolbar spinner and progressWhenReady so a stopped screen does not show
      // progress again on return.
      hideRefreshing();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Stores the scroll position, player state and current index in the activity preferences
      // before the screen may be destroyed.
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The player type is read again on each start, so a change made elsewhere takes effect here.
      streamType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceStarting) {
         // Set before bindService so a repeated onStart before the connection does not bind a
         // second time; BIND_AUTO_CREATE creates the service if it is not running.
         serviceStarting = true;
         Intent intent = new Intent("com.dev.app.hani.chakir.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         // Set at bind time for the same reason as serviceStarting.
         cacheBound = true;
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioReceiver == null) {
         // The filter covers the five service broadcasts; CATEGORY_DEFAULT is added so broadcasts
         // carrying that category still match, since every category of an intent must appear in
         // the filter.
         IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.broadcast.STATE_CHANGED");
         filter.addAction("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED");
         filter.addAction("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED");
         filter.addAction("com.dev.app.hani.chakir.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         // Ringtone results from SetRingtoneService arrive as two actions: success or error.
         IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dev.app.hani.chakir.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         // The playlist manager reports load, failed load, save, expansion and errors through
         // these five actions.
         IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // On a first start audioService is still null, so this shows the stopped layout until the
      // connection callback redraws the controls.
      refreshControls();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * True only when the service's playlist has the same id as this screen's, so broadcasts and
    * controls about another list leave this UI alone.
    */
   private boolean isPlayingCurrent() {
      return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());     
   }
   
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every service broadcast is dropped while the service plays some other playlist.
         if (!isPlayingCurrent()) {
            // Not playing this playlist
            return;
         }
         if ("com.dev.app.hani.chakir.broadcast.STATE_CHANGED".equals(action)) {
            // Player state changed
            String state = intent.getStringExtra("com.dev.app.hani.chakir.extra.STATE");
            intent.getIntExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant; Enum.valueOf throws otherwise.
            switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the new title, the pause button and a zeroed position at "0:00".
            case Preparing:
               // Preparing to play
               if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               updatePlayPauseButtons(true);
               stopBlink();
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTime("0:00");
               break;
            // Stopped resets progress and shows the play button; a real title is blanked, while
            // the no_track text is left as is.
            case Stopped:
               resetProgress();
               updatePlayPauseButtons(false);
               stopBlink();
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            // Playing refreshes the controls, which sets the seek maximum and restarts the
            // one-second progress updates.
            case Playing :
               // Possible resume from pause
               refreshControls();
               updatePlayPauseButtons(true);
               stopBlink();
               break;
            // Paused shows the play button and makes the current time blink.
            case Paused :
               updatePlayPauseButtons(false);
               startBlink();
               break;
            default:
               break;
            }
            // The list is redrawn after each state change so rows can show the new player state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position is taken as sent, with 0 when the extra is missing, and is shown
               // both on the seek bar and as formatted text.
               int position = intent.getIntExtra("com.dev.app.hani.chakir.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // track title has changed
            String trackTitle = intent.getStringExtra("com.dev.app.hani.chakir.extra.NOW_PLAYING_TEXT");
            // A non-empty title is kept unless the service is stopped and a real title is already
            // showing, in which case it becomes "". A null or empty title becomes the no_track
            // text.
            if (trackTitle != null && trackTitle.length() != 0) {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  trackTitle = "";
               }
            } else {
               trackTitle = getString(R.string.no_track);
            }
            // Routing through setTrackTitle also updates statusText, which the checks above
            // compare against.
            setTrackTitle(trackTitle);
         } else if ("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED".equals(action)) {
            // track has changed
         } else if ("com.dev.app.hani.chakir.broadcast.ERROR".equals(action)) {
            // A present error message takes the place of the track title; a broadcast without one
            // changes nothing.
            String errorMessage = intent.getStringExtra("com.dev.app.hani.chakir.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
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
   
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // updateService is decided before playlist is replaced: it is true when a service exists
         // and either has no playlist or holds a list with the old playlist's id. For example,
         // with the service playing another list it is false, and only syncServicePlaylist may
         // touch the service.
         if ("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Update current playlist
            boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)));
            // The saved repeat and shuffle modes override whatever the loaded playlist carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            Playlist currentPlaylist = Audio468827_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = shuffleMode;
               // Brings the service's playlist in line with the new one, keeping the playing
               // track, before the list and the indicators are redrawn.
               syncServicePlaylist(playlist);
               // Update UI to reflect current new playlist
               refreshPlaylistView();
               updateIndicators();
               // The loaded playlist is saved back right away through the manager.
               savePlaylist();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               // The controls are redrawn because the service may now hold this list, and a paused
               // track of it starts blinking.
               refreshControls();
               if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlink();
               }
            }
         } else if ("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be loaded, it is rebuilt from the resource arrays.
            expandPlaylist();
         } else if ("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Update current playlist
            boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)));
            // Same steps as for a loaded playlist, except that nothing is saved here and the
            // controls are not redrawn.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            Playlist currentPlaylist = Audio468827_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = shuffleMode;
               syncServicePlaylist(playlist);
               // Update UI to reflect current new playlist
               refreshPlaylistView();
               updateIndicators();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The spinner is hidden even when the manager holds no playlist.
            hideRefreshing();
         } else if ("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Do nothing
         } else if ("com.dev.app.hani.chakir.Audio468827.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.dev.app.hani.chakir.PlaylistManager.extra.STATUS");
            // An error broadcast without a status name is ignored; a name that is no
            // PlaylistStatus constant makes valueOf throw.
            if (statusName == null) return;
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status) {
            // Only a failed expansion hides the spinner; load and save errors change nothing here.
            case ERROR_EXPANDING :
               // Nothing to load
               hideRefreshing();
               break;
            case ERROR_LOADING :
               break;
            case ERROR_SAVING :
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Brings the audio service's playlist in line with the given playlist, keeping the playing track.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a service or a new list. When the service holds a list that
      // differs from this screen's and has another id, the method returns without replacing it.
      // Otherwise the service gets newPlaylist, with start position 0.
      if (audioService != null && newPlaylist != null) {
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null) {
            Playlist.syncState();
            // The comparison uses the playlist field rather than newPlaylist; the shown callers
            // pass that field, so both are the same list.
            if (!audioPlaylist.isEqualTo(playlist)) {
               if (!audioPlaylist.hasSameId(newPlaylist)) {
                  return;
               }
               // The service's index is kept while it still points at the service's current item.
               // Otherwise the item is searched in the new list, first as an item and then by uri.
               // For example, index 2 pointing at another item after a reorder leads to indexOf,
               // and to indexOfUri when that gives -1.
               int playingIndex = audioPlaylist.getCurrentIndex();
               if (playingIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                  // No or older playing index, find new one if available
                  AudioItem audioItem = audioService.getCurrentItem();
                  // With no current item the index stays -1, and the new list's own index is left
                  // unchanged.
                  if (audioItem != null) {
                     playingIndex = newPlaylist.indexOf(audioItem);
                     if (playingIndex == -1) {
                        playingIndex = newPlaylist.indexOfUri(audioItem.uri);
                     }
                  } else {
                     playingIndex = -1;
                  }
               }
               // Only a valid index is applied, so -1 from a failed search leaves the new list's
               // own current index.
               if (newPlaylist.isValidIndex(playingIndex)) {
                  newPlaylist.setCurrentIndex(playingIndex);
               }
            }
            // Always get the correct playback state from service
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         // Reached also when the service had no playlist, so a first list is handed over here.
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Both indicators are drawn from the saved preferences, not from the playlist fields.
    */
   private void updateIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }
   
   /**
    * With no refresh item yet, progressWhenReady records the request so onCreateOptionsMenu can
    * show the spinner later.
    */
   private void showRefreshing() {
      boolean waitForItem;
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
         waitForItem = false;
      } else {
         waitForItem = true;
      }
      progressWhenReady = waitForItem;
   }

   /**
    * Clears the action view and the deferred request together, so a later menu rebuild does not
    * show the spinner again.
    */
   private void hideRefreshing() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
      }
      progressWhenReady = false;
   }

   /**
    * Builds the listening_to share text for one item, or "" when the item is null or has neither
    * title nor uri.
    */
   private String buildListeningText(AudioItem audioItem) {
      String description = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Artist, album and year follow the title in parentheses, separated by commas,
            // skipping empty ones. For example, title "Song", artist "A", no album and year "1999"
            // give "Song (A, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasAlbum) {
                  title += album;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            description = title;
            // Remote items also get their uri after a space.
            if (audioItem.isRemote()) {
               if (description.length() > 0) {
                  description += " ";
               }
               description += audioItem.uri;
            }
         } else {
            // Without a title the uri alone is the description, when it is not empty.
            String url = audioItem.uri;
            if (url != null && url.length() > 0) {
               description = audioItem.uri;
            }
         }
      }
      // An empty description gives "", which callers replace with the app name.
      return description.length() > 0 ? getString(R.string.listening_to, description) : "";
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Menu items are added with the track position as item id and the action as group id; an
      // item id of -1 goes to the superclass.
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }
      // Groups 1 to 3 set a system sound, 4 shares, 6 shows track info, and 11 to 19 are player
      // and cache actions on the chosen track.
      switch (item.getGroupId()) {
      case 1:
         // When this app may not change system settings, the request is parked in the pending
         // fields and the settings permission is asked for first; onActivityResult resumes it.
         if (showRingtoneAction) {
            // Set ringtone
            if (canWriteSettings()) {
               requestSetSound(1, position);
            } else {
               requestWriteSettings(1, position);
            }
            return true;
         }
         // A disabled action leaves the switch through break and still returns true at the end of
         // the method.
         break;
      case 2:
         if (showNotificationAction) {
            // Set notification sound
            if (canWriteSettings()) {
               requestSetSound(2, position);
            } else {
               requestWriteSettings(2, position);
            }
            return true;
         }
         break;
      case 3:
         if (showAlarmAction) {
            // Set alarm sound
            if (canWriteSettings()) {
               requestSetSound(3, position);
            } else {
               requestWriteSettings(3, position);
            }
            return true;
         }
         break;
      case 4:
         // Share item
         if (showShareAction) {
            // The share text is built from the item; when it is empty the app name is used in the
            // listening_to text instead.
            Intent intent = null;
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  // Title + URL
                  String description = buildListeningText(audioItem);
                  if (description.length() == 0) {
                     description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, description);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
               startActivity(intent);
               return true;
            }
         }
         break;
      case 6:
         // Track info
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               audioItem.type.isLiveStream();
               // The item is parked in pendingItem before showDialog(3), because onPrepareDialog
               // for that id starts the info loader from it.
               pendingItem = audioItem;
               showDialog(3);
            }
         }
         return true;
      // Download and play applies only to remote tracks that are not live streams. A PLAY intent
      // for this track is wrapped in a PendingIntent and handed to the cache service, so playback
      // can start once the download is done.
      case 11 : // Download and play
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
               // The request code comes from IdGenerator, so each PendingIntent made here is a
               // distinct one and earlier ones are not reused.
               int notificationId = IdGenerator.nextId();
               Playlist _playlist = playlist;
               String trackTitle = audioItem.title;
               Intent intent = new Intent("com.dev.app.hani.chakir.audio.action.PLAY", null, this, AudioService.class);
               intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", position);
               intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
               if (_playlist != null) {
                  intent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_ID", _playlist.id);
               }
               intent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX", Audio468827_PlaylistManager.getActionPrefix());
               if (trackTitle != null && !trackTitle.isEmpty()) {
                  intent.putExtra("com.dev.app.hani.chakir.extra.TITLE", trackTitle);
               }
               // Intent to load the current playlist if needed
               Intent loadIntent = Audio468827_PlaylistManager.createLoadIntent(this, "Audio468827_playlist.json");
               // A second PendingIntent carries the manager's LOAD intent for the saved playlist
               // file, so the player can reload this playlist when it needs it.
               intent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
               // Pass original start intent as extra
               PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, intent, 0);
               // If the PendingIntent could not be made, the user is told the audio service could
               // not be started.
               if (autoplayIntent != null) {
                  // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
                  // same autoplay data starts the service.
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                  } else {
                     // Start downloading this item
                     Intent cacheIntent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", true);
                     cacheIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT", autoplayIntent);
                     startService(cacheIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         return true;
      case 12 : // Download
         // Download only queues remote, non-live tracks, directly when the cache service is bound,
         // or through a DOWNLOAD intent with AUTOPLAY false.
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
               if (audioCacheService != null) {
                  audioCacheService.queueDownload(audioItem.uri);                  
               } else {
                  Intent intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", false);
                  startService(intent);
               }
            }
         }
         return true;
      // Cancelling a download works only while the cache service is bound.
      case 13 :
         if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               audioCacheService.cancelDownload(audioItem.uri);                  
            }
         }
         return true;
      // Both groups play the chosen track at once.
      case 14 :
      case 15 :
         playTrackAt(position);
         getEventName();
         getActivityTitleForAnalytics();
         return true;
      case 16 : // Pause current
         // Pause and stop act only when the chosen row is the current track of the playlist the
         // service is playing; autoplay is turned off first.
         boolean isPlaying = audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
         if (isPlaying) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
         return true;
      case 17 : // Stop current
         boolean currentPlaying = audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
         if (currentPlaying) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         return true;
      case 18 : 
         // Resets the track's resume position to 0. The current playing track is also sought to 0,
         // and the list is redrawn only when some position was reset.
         if (audioService != null && playlist != null) {
            boolean refresh = false;
            boolean currPlaying = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (currPlaying) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               audioService.seekTo(0);
               if (audioCacheService != null) {
                  audioCacheService.setResumePosition(playlist.getItemUri(position), 0);
               }
               refresh = true;
            } else if (audioCacheService != null) {
               audioCacheService.setResumePosition(playlist.getItemUri(position), 0);
               refresh = true;
            }
            if (refresh) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         return true;
      case 19 :
         // Delete
         if (playlist != null) {
            // Deletes the track's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               if (audioCacheService != null) {
                  audioCacheService.deleteFromCache(audioItem.uri);
               } else {
                  Intent intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", audioItem.uri);
                  startService(intent);
               }
            }
         }
         return true;
      default:
         return super.onContextItemSelected(item);
      }
      return true;
   }

   @Override
   protected void onDestroy() {
      // The info loader is cancelled and the blinker stopped, so neither calls back into a
      // destroyed activity.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      blinker.stop();
      super.onDestroy();
   }

   /**
    * Negative positions are ignored; any other row is played at once.
    */
   @Override
   public final void onTrackClick(int position) {
      if (position < 0) {
         return;
      }
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Gives "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * A null uri counts as bad, so no fetch starts for it.
    */
   private boolean isNotLastBadStream(String uri) {
      return uri != null && !uri.equals(lastBadStreamUri);
   }

   /**
    * Fills the info dialog fields from an item and its stream info; artist, album and year are
    * always blanked, so only title, status and description can show.
    */
   private void fillTrackInfo(AudioItem item, TrackInfo info) {
      String status;
      // The shared TrackInfo.empty() instance is compared by reference and treated like null:
      // title only, no status.
      if (info != null && info != TrackInfo.empty()) {
         String crlf = System.getProperty("line.separator");
         // A non-empty song title follows the item title after a blank line. For example, item
         // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
         trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
         // The status block has five lines: online when info.status is non-zero and offline
         // otherwise, current and unique listeners, peak and max listeners, and bitrate.
         status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
               getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
               getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
               getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
               getString(R.string.metadata_bitrate, info.bitrate);
      } else {
         trackInfoTitle = item.title;
         status = "";
      }
      trackInfoShoutcast = status;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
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
      pendingItem = null;
   }

   /**
    * May be called off the main thread, so the dialog work is posted to mainHandler. The loader
    * and pending item are cleared first, so a save of instance state in between does not restart
    * the fetch.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo info) {
      infoTask = null;
      pendingItem = null;
      // Switch to main looper to show dialog
      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               // removeDialog discards the progress dialog, so the next showDialog(3) creates and
               // prepares a fresh one.
               removeDialog(3);
               // The fields must be filled before showDialog(2), because onPrepareDialog reads
               // them when the dialog is shown.
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNotLastBadStream(item.uri);
            }
         });
      }
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Sets up the controls, the list and the theme colours, restores dialog and toolbar state, then
    * builds the playlist at once or asks the manager for it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Keep a reference to the broadcast manager
      // to simplify registering / unregistering receivers
      broadcastManager = LocalBroadcastManager.getInstance(this);
      // The broadcast manager is taken first, since onStart registers receivers through it right
      // after onCreate.
      setToolbarTitle(R.string.Audio468827_activity_title);
      // The inflated layout uses the id specified in the stub, so reset it to -1
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // The music controls are inflated from the stub when present; if inflation gives no view,
      // the stub is hidden.
      if (stub != null) {
         // Inflate music controls
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         View playerView = stub.inflate();
         if (playerView == null) {
            // Unable to inflate stub
            stub.setVisibility(View.GONE);
         }
      }
      // Play and pause stay cached in fields because their visibility is switched often; the other
      // buttons only need a click listener.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      // The layout must contain R.id.recycler, since the list is used without a null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // Only the -1 default is replaced, so a value already set survives.
      if (defaultColor == -1) {
         defaultColor = AppInfo.getAppNameResId(this);
      }
      // Restore view state
      boolean showingDialog = false;
      // Restores the dialog state and the track-info text, the music bar title and the toolbar
      // progress flags from the previous instance.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored pending item means a track-info fetch was in progress when the activity was
         // destroyed.
         showingDialog = pendingItem != null;
         // Track info to be displayed
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // Displayed in the music bar
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         // Display progress indicator if expanding playlist
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         // These flags decide whether the refresh item stays and whether its spinner is shown
         // again after rotation.
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      // The autoplay index is read only on a fresh start, so a recreated activity does not play
      // the track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      // Cleared so that only an autoplay index can start playback once the service connects.
      expandOnResume = false;
      // Init playlist
      if (!Audio468827_PlaylistManager.isLoadingOrExpanding(this)) {
         // When the manager is idle, an expandable playlist is loaded through the manager, while
         // one that needs no expansion is built at once from the four resource arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio468827_track_types, R.array.Audio468827_track_files);
         if (playlistExpandable) {
            // 86400000 ms is 24 hours; when a dialog was being shown or its info was loading, 0 is
            // passed instead.
            final long maxAgeMilliSecs = !showingTrackInfo && !showingDialog ? 86400000L : 0L;
            // Update ui for loading playlist
            needRefresh = true;
            // needRefresh is set before loading so the refresh action stays in the menu that is
            // built next.
            loadPlaylist(maxAgeMilliSecs);
         } else {
            // Playlist is not expandable, create playlist now
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // The in-memory build uses AUTOMATIC expansion and the saved shuffle and repeat modes.
            expander.resourcePath = "Audio468827/playlist_896953_532887_468827";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio468827_track_files, R.array.Audio468827_track_titles, R.array.Audio468827_track_descriptions, R.array.Audio468827_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.playlistMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();
            // Create adapter for the list
            refreshPlaylistView();         
         }
      } else {
         // When the manager is busy, its result will come as a broadcast; until then the playlist
         // it holds is shown, and a running expansion shows the spinner.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio468827_track_types, R.array.Audio468827_track_files);
            needRefresh = playlistExpandable;
         }
         // Until the manager's broadcast comes, the playlist it holds is shown.
         playlist = Audio468827_PlaylistManager.getCurrentPlaylist();
         // The view is updated only when the manager already holds a list.
         if (playlist != null) refreshPlaylistView();
         if (Audio468827_PlaylistManager.isExpanding(this)) {
            // Show loading indicator in toolbar
            showRefreshing();
         }
      }
      // Redirect hardware volume controls
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // The banner goes into contentAdLayout; onDelayedAdLoad tries again later.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      // The current display rotation is recorded for later comparison.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }
      // -1 tells applyThemeColors to derive the button colour from the toolbar theme.
      applyThemeColors(-1);
   }
   
   @Override
   protected void onToolbarSwatchReady(int toolbarColorIn, int textColor) {
      // A swatch colour of -1 leaves the controls bar background as it is, but the text colour is
      // still applied.
      if (toolbarColorIn != -1) {
         toolbarColor = toolbarColorIn;
         LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }
   
   /**
    * -1 means derive the colour: the contrast colour of the toolbar theme background becomes
    * selectedColor, and when no theme resolves, selectedColor keeps its last value. Any other
    * value is used as is.
    */
   private void applyThemeColors(int buttonColor) {
      if (buttonColor == -1) {
         int activityThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (activityThemeId != 0) {
            buttonColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, activityThemeId));
            selectedColor = buttonColor;
         }
      } else {
         selectedColor = buttonColor;
      }
      // normalColor is a secondary shade of the theme background against selectedColor, or
      // selectedColor itself when no theme resolves.
      normalColor = selectedColor;
      int activityThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (activityThemeId != 0) {
         normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, activityThemeId), selectedColor);
      }
      // Play, pause, prev, next and the time and title texts take selectedColor.
      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleText = (TextView)findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(selectedColor);
      }
      TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
      if (timeCurrentText != null) {
         timeCurrentText.setTextColor(selectedColor);
      }
      ImageView prevButton = (ImageView)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextButton = (ImageView)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      }
      // Shuffle and repeat start in normalColor; their update methods then recolour them by mode.
      ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
      TextView time_totalText = (TextView)findViewById(R.id.time_total);
      if (time_totalText != null) {
         time_totalText.setTextColor(selectedColor);
      }
   }

   /**
    * The manager reads the saved playlist file; MAX_AGE_MILLISECS is the age limit passed along,
    * either 24 hours or 0, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
      Intent loadIntent = new Intent("com.dev.app.hani.chakir.Audio468827.PlaylistManager.action.LOAD", null, this, Audio468827_PlaylistManager.class);
      loadIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468827_playlist.json");
      loadIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }

   /**
    * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info loads.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
      // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its child views.
      case 2:
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new android.support.v7.app.AlertDialog.Builder(this)
         .setCancelable(true)
         .setView(trackInfoView)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // OK and cancel both clear showingTrackInfo, so a recreated activity does not show
               // the dialog again.
               showingTrackInfo = false;   
            }
         })
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               showingTrackInfo = false;
            }
         })
         .create();
      case 3 :
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface innerDialog) {
               // Cancelling the progress dialog stops the loader, drops the pending item and
               // removes the dialog; without a loader, the cancel changes nothing else.
               if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingItem = null;
                  removeDialog(3);
               }
            }
         });
         return dialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Stores the request, then asks whether to open the system screen where the user grants this
    * package the right to change settings; yes starts it with request code 50, and no or cancel
    * clears the pending request.
    */
   private void requestWriteSettings(int requestCode, int position) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int button) {
            switch (button) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The data uri names this app's own package, so the screen opens on its entry.
                  intent.setData(Uri.parse("package:com.dev.app.hani.chakir"));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }
   
   /**
    * Sets a system sound once external storage may be written. Without the permission it shows a
    * rationale when the platform asks for one, then requests it with the sound code as request
    * code; otherwise it calls setAsSound right away.
    */
   private void requestSetSound(int requestCode, int position) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // Permission is not granted
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation before requesting the permission
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int button) {
                  switch (button) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The pending code doubles as the permission request code, so
                        // onRequestPermissionsResult can tell which sound type was asked for.
                        ActivityCompat.requestPermissions(Audio468827.this,
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      } else {
         // Permission has already been granted
         switch (requestCode) {
            // The codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; the
            // pending fields are cleared after use.
            case 1 :
               setAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2 :
               setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3 :
               setAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
            default :
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /*
    * Callback received when a permissions request has been completed.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
         String permissions[], int[] grantResults) {
      // An empty grantResults array means the request was cancelled, so no sound is set. The track
      // comes from pendingTrackIndex, which the request stored.
      switch (requestCode) {
      case 1 : {
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      }
      case 2 : {
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      }
      case 3 : {
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      }
      default :
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // The pending request is cleared in every case, including request codes handled by the
      // superclass.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }
   
   /**
    * Null or empty text shows nothing; otherwise the one shared Toast gets the new text and is
    * shown again.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }
   
   /**
    * Applies the mode to both this screen's list and the service's list, redraws the indicator,
    * saves the mode under "PLAYLIST_MODE" and optionally shows a message.
    */
   private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.playlistMode = shuffleMode;
         if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      // When the service list already has the same order as this screen's, it is not shuffled
      // again, so one list is not shuffled twice.
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.playlistMode = shuffleMode;
         if (shuffleMode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
            servicePlaylist.shuffle();
         }
      }
      // Update indicator
      updateShuffleIndicator(shuffleMode);
      // Persist in shared preferences
      SharedPreferences prefs = getPrefs();
      // commit writes the preference synchronously, so a following getShuffleMode reads the new
      // value.
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }
   
   /**
    * Sequential tints the icon normalColor and shuffle tints it selectedColor; any other mode also
    * gets the shuffle icon in normalColor.
    */
   private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         int color;
         switch (shuffleMode) {
            case SEQUENTIAL :
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = normalColor;
               break;
            case SHUFFLE :
               color = selectedColor;
               break;
            default :
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Unlike shuffle, the repeat mode goes to the service through setRepeatMode; it is also set on
    * this screen's list and saved under "REPEAT_MODE".
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      // Update indicator
      updateRepeatIndicator(repeatMode);
      // Persist in shared preferences
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * OFF shows the repeat icon in normalColor, ONE_TRACK the repeat-one icon in selectedColor, and
    * ALL_TRACKS the repeat icon in selectedColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         int color;
         switch (repeatMode) {
            case OFF :
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = normalColor;
               break;
            case ONE_TRACK :
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = selectedColor;
               break;
            case ALL_TRACKS :
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = selectedColor;
               break;
            default :
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * One listener serves both the yes and the no button, and the button id passed to it tells
    * which was pressed.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.yes, listener)
         .setNegativeButton(android.R.string.no, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private void updatePlayPauseButtons(boolean active) {
      // Pause shows only when the player is active and playing this screen's list; in every other
      // case play shows, so exactly one of the two is visible.
      boolean activePlaylist = active && isPlayingCurrent();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (activePlaylist) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (activePlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Looks up the current time view once and caches it; missing views are skipped.
    */
   private void setCurrentTime(String text) {
      if (currentTimeText == null) {
         currentTimeText = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeText != null) {
         currentTimeText.setText(text);
      }
   }

   private void setTotalTime(String text) {
      if (totalTimeText == null) {
         totalTimeText = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeText != null) {
         totalTimeText.setText(text);
      }
   }

   private void setTrackTitle(String title) {
      // statusText is stored even when the view cannot be found, so the title can be restored
      // later.
      statusText = title;
      if (trackTitleText == null) {
         trackTitleText = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleText != null) {
         trackTitleText.setText(title);
      }
   }
   
   /**
    * Each tick flips the current time between visible and invisible; nothing happens while the
    * view is unknown.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeText != null) {
            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Started when the player is paused on this screen's list.
    */
   private void startBlink() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * The blinker stops only once the time view is known, and that view is then forced visible so
    * it does not stay hidden after a blink.
    */
   private void stopBlink() {
      if (blinker != null && currentTimeText != null) {
         blinker.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Zeroes the seek bar and shows "0:00".
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   // Periodically updates the seek bar while playing
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               // A position of -1 is also written to the seek bar, but the text then shows "0:00".
               int newPosition = audioService.getCurrentPosition();
               if (newPosition != -1) {
                  seekBar.setProgress(newPosition);
                  setCurrentTime(TimeFormatter.format(newPosition));
               } else {
                  seekBar.setProgress(newPosition);
                  setCurrentTime("0:00");
               }
               // The updater reposts itself every 1000 ms only while the service reports playing,
               // so updates stop on pause or stop.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Handles the music bar buttons and the mode indicators; a null view is ignored.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      switch (id) {
      case R.id.play :
         if (audioService != null) {
            // Play hands this screen's list to the service and plays its current index, or index 0
            // when there is no list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
         break;
      case R.id.pause :
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
         break;
      case R.id.stop :
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         break;
      case R.id.prev :
         // While this list is playing, prev and next go to the service; otherwise only the list's
         // current index moves and the rows are redrawn.
         if (isPlayingCurrent()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         } else {
            if (playlist == null) {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
            playlist.previous();
            // Refresh control states
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         break;
      case R.id.next :
         if (isPlayingCurrent()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         } else {
            if (playlist == null) {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // Refresh control states
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         break;
      case R.id.indicator_shuffle :
         // The shuffle button toggles between sequential and shuffle with a toast message.
         if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         break;
      case R.id.indicator_repeat :
         // Toggle!
         Playlist.RepeatMode repeatMode = getRepeatMode();
         // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
         switch (repeatMode) {
            case OFF :
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK :
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS :
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default :
               break;
         }
         break;
      default:
         break;
      }
   }
   
   private SharedPreferences getPrefs() {
      // Shuffle and repeat modes live in a named private preferences file, apart from the activity
      // preferences that hold scroll and track state.
      return getSharedPreferences("com.dev.app.hani.chakir.AudioActivity", Context.MODE_PRIVATE);
   }
   
   /**
    * Returns the saved repeat mode, OFF when none is saved.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // Enum.valueOf either returns a constant or throws, so the fallback below runs only when
         // getPrefs returns null.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
            return playlist.repeatMode;
         }
         if (audioService != null) {
            return audioService.getRepeatMode();
         }
         repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
    */
   private Playlist.PlaylistMode getShuffleMode() {
      Playlist.PlaylistMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null) {
         if (playlist != null) {
            return playlist.playlistMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Marks the track as current, gives the list to the service and starts it with a PLAY intent
    * for that index.
    */
   private void playTrackAt(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);   
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item comes from the adapter; without an adapter or item, or without a service, nothing
      // plays.
      AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         // Play new track right now
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", position);
         startService(intent);
         // Nulling the title view forces a fresh lookup when the title is set next.
         trackTitleText = null;
         // When not bound, the same PLAY intent is used to bind, and the controls are redrawn
         // later by the connection callback.
         if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshControls();
      }
   }
   
   /**
    * Saves the first fully visible row, or 0 when none is, together with the player state and the
    * current track of this list.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         int index = topPosition != -1 ? topPosition : 0;
         SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
         if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }   
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }
   
   /**
    * Before Android 6.0 (API 23) changing system settings needs no runtime grant, so true is
    * returned.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Builds the track menu for a valid position, with the position as item id and the action as
    * group id, matching onContextItemSelected.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the item exists; otherwise the header shows a
            // generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone action is offered only on devices with a phone radio.
         if (showRingtoneAction && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (showNotificationAction) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (showAlarmAction) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (showShareAction) {   
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Redraws the music bar. While this screen's list is playing it enables seeking, shows times,
    * title and pause state and starts progress updates; otherwise it shows the stopped layout.
    */
   private void refreshControls() {
      // The seek bar is looked up on every call, because onStop nulls it.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrent()) {
            seekBar.setEnabled(true);
            // Active player
            if (audioService.isPrepared()) {
               // The seek range equals the track duration, so progress values are positions in the
               // same units the service reports.
               seekBar.setMax(audioService.getDuration());
               // The service's now-playing text is shown only when no real title is showing yet,
               // so a title set by a broadcast is kept.
               if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  // First time
                  setTrackTitle(audioService.getNowPlayingText());
               }
               // Update times
               int position = audioService.getCurrentPosition();
               String currentTime;
               if (position != -1) {
                  seekBar.setProgress(position);
                  currentTime = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTime(currentTime);
               int duration = audioService.getDuration();
               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               // Periodically update seekbar
               if (audioService.isPlaying()) {
                  // Starts the one-second updater; it keeps running only while the service plays.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this list is playing; progress set from code
            // never calls seekTo.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress,
                     boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrent()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            // Update play pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
            // Returning here skips the stopped-layout reset below.
            return;
         }
         // Stopped
         seekBar.setEnabled(false);
         // The stopped layout disables the seek bar, zeroes both times, shows the no_track title
         // and stops blinking.
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlink();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The share item is shown as a toolbar icon or removed, and the refresh item is kept only when
    * needRefresh is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareButton) {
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
      // Find refresh item
      if (needRefresh) {
         // A spinner requested before the menu existed is shown now, which keeps it after
         // rotation.
         refreshItem = menu.findItem(R.id.refresh);
         // Handle orientation changes when showing progress
         if (progressWhenReady) {
            showRefreshing();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Retries the content banner after a delayed ad load.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Rebuilds the playlist from the resource arrays through the manager: a skeleton list goes into
    * the manager first, then an EXPAND intent with the four array ids asks for expansion and
    * saving, and the result comes back as PLAYLIST_EXPANDED or ERROR.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.dev.app.hani.chakir.Audio468827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio468827_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.resourcePath = "Audio468827/playlist_896953_532887_468827";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.playlistMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      // The built skeleton goes into the manager before the service starts, since the intent
      // carries only resource ids and the file name.
      Audio468827_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468827_track_files);
      expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468827_track_titles);
      expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468827_track_descriptions);
      expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468827_track_types);
      expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468827_playlist.json");
      // SAVE_AFTER_EXPANDING is set so the expanded list is written to the same file that LOAD
      // reads.
      expandIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      // Show expansion progress
      showRefreshing();
   }
   
   /**
    * Points the list at the current playlist, creating the adapter once and updating it
    * afterwards, then scrolls to the saved row and handles any pending autoplay.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio468827));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);   
         }
      }
      // Update list with last saved position
      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
         // The row saved by savePlaybackState is scrolled to, row 0 when none was saved.
         int listIndex = pref.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      // Handle auto play position
      if (playlist == null || audioService == null) {
         // Autoplay needs both a list and a service; when either is missing the pending index
         // stays for onServiceConnected.
         return;   
      }
      if (autoPlayTrack >= 0) {
         boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
         // Plays only when the service is stopped, or paused on another list, so a paused track of
         // this list is not replaced.
         if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
            playTrackAt(autoPlayTrack);
         }
         // The autoplay index is used up whether or not playback started.
         autoPlayTrack = -1;
      } else {
         // Without autoplay, only expandOnResume can start track 0.
         if (!expandOnResume) {
            return;
         }
         boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
            playTrackAt(0);
         }
      }
      expandOnResume = false;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
      // "Go to current track" only shows a toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh :
         // The scroll position is saved before expanding so the list returns to it once it is
         // rebuilt.
         savePlaybackState();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
         break;
      // The repeat menu items count as handled only when a playlist exists.
      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.share: {
         String description = "";
         // Title + URL
         if (audioService != null && audioService.isPrepared()) {
            // A prepared service gives the share text from its now-playing text, skipping the
            // no_track text, and adds the uri of a remote item.
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
               description = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
               if (description.length() > 0) {
                  description += " ";
               }
               description += audioItem.uri;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without a prepared service, the current item of this list is described instead.
            description = buildListeningText(playlist.getCurrentItem());
         }
         // An empty description falls back to the app name in the listening_to text.
         if (description.length() == 0) {
            description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
         }
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, description);
         startActivity(intent);
         handled = true;
         break;
      }
      // The shuffle items leave handled false, so the superclass also receives them and its result
      // is returned.
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on :
         setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
         break;
      case R.id.stop :
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent); 
         }
         handled = true;
         break;
      default:
         break;
      }
      if (handled == false) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }
      return true;
   }
   
   /**
    * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. External
    * storage must be mounted, the track must exist, must not be a live stream and, for a ringtone,
    * the device must have a phone.
    */
   private void setAsSound(int position, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            // An invalid index gives no item, reported with the "could not get selected item"
            // message.
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  String soundType = getSoundTypeName(type);
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
               } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // Set the sound using the service
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  // The service gets the item, the playlist folder and the RingtoneManager type.
                  intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            // No current playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String soundType = getSoundTypeName(type);
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
    * PHONE_TYPE_NONE does.
    */
   private boolean hasPhone() {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Gives the readable name for a RingtoneManager type, used in the error toasts.
    */
   private String getSoundTypeName(int type) {
      String soundType;
      switch (type) {
         case RingtoneManager.TYPE_NOTIFICATION:
            soundType = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_RINGTONE:
            soundType = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_ALARM:
            soundType = getString(R.string.alarm_sound);
            break;
         default:
            // Only the three types used here are valid; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return soundType;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 is the return from the write-settings screen started by requestWriteSettings.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // If the grant was given, the parked request continues with the storage permission
            // step; otherwise it is dropped.
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               requestSetSound(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Checks the submenu items that match the saved shuffle and repeat modes each time the menu is
    * shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      int checkedId;
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu shuffleSubMenu = item.getSubMenu();
         if (shuffleSubMenu != null) {
            // Restore current state
            checkedId = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            // Checking one item is enough to show the current choice.
            item = shuffleSubMenu.findItem(checkedId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu repeatSubMenu = item.getSubMenu();
         if (repeatSubMenu != null) {
            // Restore current state
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // OFF is the default check for any repeat mode besides ONE_TRACK and ALL_TRACKS.
            checkedId = R.id.repeat_mode_off;
            switch (currentRepeatMode) {
               case ONE_TRACK :
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS :
                  checkedId = R.id.repeat_mode_all;
                  break;
               default :
                  break;
            }
            item = repeatSubMenu.findItem(checkedId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // For the info dialog each optional section, made of a heading, a line and a text, is shown
      // together when its string is non-empty and hidden together otherwise.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleText != null) {
               // An empty title shows the track_has_no_title text.
               String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
               trackInfoTitleText.setText(title);
            }
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (trackInfoTextView != null) {
                  trackInfoTextView.setText(trackInfoArtist);
                  trackInfoTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (trackInfoTextView != null) {
                  trackInfoTextView.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (trackInfoTextView != null) {
                  trackInfoTextView.setText(trackInfoAlbum);
                  trackInfoTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (trackInfoTextView != null) {
                  trackInfoTextView.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (trackInfoTextView != null) {
                  trackInfoTextView.setText(trackInfoYear);
                  trackInfoTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (trackInfoTextView != null) {
                  trackInfoTextView.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (trackInfoTextView != null) {
                  trackInfoTextView.setText(trackInfoShoutcast);
                  trackInfoTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (trackInfoTextView != null) {
                  trackInfoTextView.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (trackInfoTextView != null) {
                  trackInfoTextView.setText(trackInfoDescription);
                  trackInfoTextView.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text is laid out; scrolling at
                  // once could stop short of the saved offset.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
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
               if (trackInfoTextView != null) {
                  trackInfoTextView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // For the progress dialog a loader is chosen by track kind: network fetch for live
         // streams, asset loader for bundled assets, and file loader for everything else.
         final AudioItem audioItem = pendingItem;
         if (audioItem != null) {
            // Live items are fetched over the network unless their URL equals lastBadStreamUri. A
            // URL that failed before goes straight to an empty info dialog.
            if (audioItem.type.isLiveStream()) {
               // Only fetch stream info if it did not fail before
               if (isNotLastBadStream(audioItem.uri)) {
                  // The item stays pending while the fetch runs and is cleared when showTrackInfo
                  // is called.
                  pendingItem = audioItem;
                  Fetcher.Callback listener = new Audio468827_TrackFetchCallback(this, audioItem);
                  Fetcher loader = new Fetcher(listener);
                  infoTask = loader;
                  loader.execute(new String[] { audioItem.uri });
                  return;
               }
               // A stream that failed before shows the info dialog with no stream info.
               showTrackInfo(audioItem, TrackInfo.empty());
               return;
            }
            pendingItem = audioItem;
            InfoCallback listener = new Audio468827_TrackMetadataCallback(this, audioItem);
            // Asset names are prefixed with the playlist folder when one is set. For example,
            // folder "music" and uri "a.mp3" open "music/a.mp3".
            if (audioItem.isAsset()) {
               AssetInfoLoader loader = new AssetInfoLoader(listener);
               infoTask = loader;
               try {
                  String assetName = audioItem.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  if (folder != null && !"".equals(folder)) {
                     assetName = folder + "/" + assetName;
                  }
                  loader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                  return;
               } catch (IOException e) {
                  // When the asset cannot be opened, the loader and pending item are cleared and
                  // Audio468827_ShowTrackInfoTask runs on the main thread for the item.
                  e.printStackTrace();
                  infoTask = null;
                  pendingItem = null;
                  if (mainHandler != null) {
                     mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           new Audio468827_ShowTrackInfoTask(Audio468827.this, audioItem).run();
                        }
                     });
                  }
                  return;
               }
            }
            // Any track that is neither a live stream nor an asset is read through FileInfoLoader
            // by its uri.
            FileInfoLoader loader = new FileInfoLoader(listener);
            infoTask = loader;
            loader.execute(new String[] { audioItem.uri });
            return;
         }
         // Without a pending item the failure task is run on the main thread.
         if (mainHandler != null) {
            mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  new Audio468827_TrackInfoFailureTask(Audio468827.this).run();
               }
            });
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio468827_activity_title);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
      // expansion, and a SAVED status reloads the file with a 24-hour max age.
      if (playlistExpandable) {
         AdManager.onActivityRestart();
         // Refresh playlist items
         PlaylistStatus status = Audio468827_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending item is stored only when present, so onCreate can tell whether a fetch was in
      // progress.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      // Save failed html for re-loading data only when updated
      outState.putString("LastBad7Html", lastBadStreamUri);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The info scroll offset is read from the view only while the dialog is showing; otherwise
      // no offset is saved and onCreate reads 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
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
      // Restoring toolbar and progress states
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      // These three flags let onCreate rebuild the refresh item and its spinner after recreation.
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining this instance; onPause clears the mark.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void setContentView() {
      // The layout must provide the views this class looks up: recycler, music_controls stub,
      // seekbar, time texts and buttons.
      setContentView(R.layout.audio_main);
   }

   /**
    * A cache path counts as present only when the cache service is bound and the file it maps to
    * exists on disk; null or empty paths count as absent.
    */
   private boolean isCachedFile(String path) {
      return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
   }

   /**
    * Runs off the main thread to bring each track's cache flags in line with the files on disk and
    * with the player. It returns whether anything changed, and onPostExecute then redraws the
    * list.
    */
   final class CacheSyncTask extends AsyncTask {

      /**
       * Must be set before execute; the task reads the playlist and both services through it.
       */
      Audio468827 activity;

      @Override
      protected final Object doInBackground(Object... params) {
         Playlist currentPlaylist = activity.playlist;
         boolean modified = false;
         // Without a playlist or a bound cache service nothing changes and false is returned.
         if (currentPlaylist != null && activity.audioCacheService != null) {
            // keep says whether cached copies are kept; sync says whether queued downloads are
            // restarted.
            boolean keep = CachePolicy.isCacheEnabled();
            boolean sync = CachePolicy.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               // Update current items first
               boolean isCurrent = activity.playlist.hasSameId(activity.audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() is compared instead of a
               // real item; the player-state updates below also require isCurrent.
               AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
               final int playlistSize = activity.playlist.size();
               modified = false;
               // The loop stops early once the task is cancelled.
               for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null) continue;
                  String uri = audioItem.uri;
                  boolean isIndex = audioItem.isSameItem(currentItem);
                  // Only tracks the cache service has loaded are checked.
                  if (activity.audioCacheService.isLoaded(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                     if (cacheItem.cached) {
                        // A track flagged as cached loses the flag when caching is off or its file
                        // is gone.
                        if (!(keep && activity.isCachedFile(cacheItem.path))) {
                           // Unset cache flag
                           activity.audioCacheService.setCached(uri, false);
                           modified = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // A downloaded track without the flag gains it when its file exists and
                        // caching is on, or is reset to NONE otherwise.
                        if (keep && activity.isCachedFile(cacheItem.path)) {
                           // Set cache flag
                           activity.audioCacheService.setCached(uri, true);
                        } else {
                           // Reset all status
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        modified = true;
                     }
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // With auto download on, queued remote, non-live tracks are queued again.
                     if (sync && cacheState == CacheItem.CacheState.QUEUED) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                           activity.audioCacheService.queueDownload(audioItem.uri);
                        }
                     } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isIndex)) {
                        // A track marked playing or streaming that is not the service's current
                        // item is set to STOPPED.
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        modified = true;
                     }
                  }
                  // The service's current track gets STREAMING or PLAYING while it plays and
                  // PAUSED while paused; a stopped player leaves its status unchanged.
                  if (isCurrent && isIndex) {
                     if (activity.audioService.isPlaying()) {
                        activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        modified = true;
                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        modified = true;
                     }
                  }
               }
            } else {
               // Update cached items, but not current
               final int playlistSize = activity.playlist.size();
               // Without a player only the cache flags are reconciled; tracks needing no change
               // skip the modified mark through continue.
               modified = false;
               for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null) continue;
                  String uri = audioItem.uri;
                  if (activity.audioCacheService.isLoaded(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                     // The same cached and downloaded rules apply as above.
                     if (cacheItem.cached) {
                        if (keep && activity.isCachedFile(cacheItem.path)) {
                           continue;
                        }
                        activity.audioCacheService.setCached(uri, false);
                     } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                           continue;
                        }
                        if (keep && activity.isCachedFile(cacheItem.path)) {
                           activity.audioCacheService.setCached(uri, true);
                        } else {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                     }
                     modified = true;
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }
         // The result is boxed as a Boolean because the task is declared without type arguments.
         return new Boolean(modified);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         boolean modified = ((Boolean)result).booleanValue();
         // A cancelled task or one that changed nothing leaves the list alone.
         if (isCancelled() || !modified) {
            return;
         }
         // Reset playlist adapter
         if (activity.recyclerView != null) {
            // The adapter is redrawn so rows show the updated cache states.
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

}
