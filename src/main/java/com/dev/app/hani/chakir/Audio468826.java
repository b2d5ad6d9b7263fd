/*
 * Drives an audio playlist screen: a RecyclerView of tracks, a transport bar with seek bar, play,
 * pause, previous, next, shuffle and repeat controls, a track-info dialog and per-track context
 * actions such as setting a ringtone, sharing or caching. Playback runs in a bound AudioService
 * and file caching in a bound AudioCacheService; the activity sends them start-service intents or
 * direct calls and follows their local broadcasts, and those of the ringtone service and
 * Audio468826_PlaylistManager, through its receivers. The playlist is built directly from resource
 * arrays, or, when expandable, loaded, expanded and saved by the manager, which hands it back
 * through its static current playlist and a broadcast. The playlist field, the service references
 * and the track-info fields are shared by the callbacks and inner classes, and onStart binds and
 * registers what onStop unbinds and unregisters.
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

public class Audio468826 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean sEnabled = true;
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it with the
	 * key "material".
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in audioServiceConnection and cleared only in onDestroy, so it can
	 * outlive an unbind in onStop; nearly every path checks it for null before sending intents or
	 * calls to the service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set before bindService is called so that a later onStart does not bind again, and cleared in
	 * onStop after unbinding.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started on each cache-service connection, and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled again by onPrepareDialog each time that
	 * dialog is shown; onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, saved and restored with the instance state
	 * and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The six strings here are what dialog 2 displays; a null or empty one hides its heading, rule
	 * and text, and all six survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is loading; kept as a parcelable in the saved state so a recreated
	 * activity can see that a request was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info loader, a Fetcher, AssetInfoLoader or FileInfoLoader depending on the
	 * track; cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * A stream uri for which no live info is fetched; compared by isNotLastBadStream and kept
	 * across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the track resources call for expansion; the playlist then comes from the manager
	 * service by load or expand and is saved in onStop, otherwise it is built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistAdapter or onServiceConnected plays track 0 and then clears it;
	 * onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True while a refresh spinner is wanted but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu then starts the spinner. Saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action stays in the options menu; true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is up; set before showDialog(2) and cleared by its OK button or by
	 * cancelling. onPrepareDialog fills the dialog only when it is true.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks it as not yet set; onCreate fills it from AppInfo.getAppNameResId, and it is passed
	 * to AppInfo.getAppName for the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Sound request waiting for a permission answer: type 1, 2 or 3 from the context-menu group,
	 * and below it the track position; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls and labels; applyThemeColors replaces this initial value in
	 * onCreate and again when the toolbar swatch arrives.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; equals primaryColor unless
	 * the toolbar theme supplies a background to derive it from.
	 */
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested covers the gap
	 * between bindService and that callback, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blink tick; while true the next tick shows the current-time label, otherwise
	 * it hides it.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from loader callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * it is played once the playlist and service are both present and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Builds the share and now-playing text, e.g. title "Song", artist "A" and year "D" give
	 * "Song (A, D)". A remote item then gets " " and its uri appended, and a non-empty result
	 * is wrapped in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				// The bracket lists what exists in the order artist, album, year; e.g. only album
				// "B" and year "D" give "Song (B, D)", and none of them leaves the title bare.
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							itemTitle = itemTitle + ", " + itemYear;
						}
					}
					else {
						if (hasAlbum) {
							itemTitle += itemAlbum;
							if (hasYear) {
								itemTitle = itemTitle + ", " + itemYear;
							}
						}
						else if (hasYear) {
							itemTitle += itemYear;
						}
					}
					itemTitle += ")";
				}
				
				text = itemTitle;
				// For a remote item the uri follows the decorated title after one space, e.g.
				// "Song (A)" becomes "Song (A) " plus the uri.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				// Without a title the uri alone is used, and it is not appended a second time even
				// for a remote item.
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		// An empty text yields "" rather than the wrapped string, so callers can test length() ==
		// 0 and substitute a fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio468826.sParentChecker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio468826_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Ticks the submenu item matching the stored shuffle mode: SEQUENTIAL ticks "off", any
		// other mode ticks "on".
		final MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeItem != null) {
			final SubMenu playlistModeMenu = playlistModeItem.getSubMenu();
			if (playlistModeMenu != null) {
				final Playlist.PlaylistMode playlistMode = this.getShuffleMode();
				final MenuItem currentModeItem = playlistModeMenu.findItem((playlistMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (currentModeItem != null) {
					currentModeItem.setChecked(true);
				}
			}
		}
		// The repeat submenu is ticked the same way from the stored repeat mode; both modes are
		// read from preferences, not from the service.
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF: {
					resId = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					resId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					resId = R.id.repeat_mode_all;
					break;
				}
				}
				final MenuItem currentModeItem2 = repeatModeMenu.findItem(resId);
				if (currentModeItem2 != null) {
					currentModeItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Items this switch fully handles return true; the others reach
		// super.onOptionsItemSelected, whose answer is returned.
		boolean handled = true;
		switch (item.getItemId()) {
		// Stopping goes through startService with the service's own stop action and class rather
		// than a direct call.
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		}
		case R.id.share: {
			String intentExtra = "";
			// A prepared service supplies the text: its now-playing text unless empty or the
			// no_track placeholder, wrapped in listening_to, plus the uri of a remote current
			// item.
			if (this.audioService != null && this.audioService.isPrepared()) {
				final String trackTitle = this.audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
					intentExtra = this.getString(R.string.listening_to, trackTitle);
				}
				final AudioItem nowPlaying = this.audioService.getCurrentItem();
				if (nowPlaying != null && nowPlaying.isRemote()) {
					if (intentExtra.length() > 0) {
						intentExtra += " ";
					}
					intentExtra = intentExtra + nowPlaying.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				intentExtra = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}
			// If nothing could be described, the share text names the app instead, so the share
			// intent never carries an empty text.
			if (intentExtra.length() == 0) {
				intentExtra = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, intentExtra);
			this.startActivity(shareIntent);
			break;
		}
		case R.id.refresh: {
			// The scroll position and current track are saved before asking the manager to expand,
			// which later replaces the playlist through PLAYLIST_EXPANDED.
			this.savePlaybackState();
			this.expandPlaylist();
			final String event = getAnalyticsEvent();
			final String label = this.getActivityTitleForAnalytics();
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		// Menu choices change the mode with a null message, so no toast appears; the shuffle items
		// still fall through to super.
		case R.id.shuffle_mode_on: {
			this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		// Repeat choices need a playlist; without one the item is left to super and no mode is
		// stored.
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			handled = false;
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is visible the item is forced into the toolbar (show-as-action value 2,
		// always) with a share icon; otherwise it is removed.
		if (this.shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded; holding a reference lets a spinner
		// requested earlier (refreshAnimating) start now that the item exists.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers receivers with it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio468826_activity_title);
		// The controls stub is inflated from music_controls; with inflated id -1 (View.NO_ID) the
		// inflated root keeps the id from its own layout.
		final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			final View container = stub.inflate();
			if (container == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The activity itself listens to all six transport buttons; onClick tells them apart by
		// view id.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Filled only when still -1, so a value already set is kept.
		if (this.accentColor == -1) {
			this.accentColor = AppInfo.getAppNameResId(this);
		}
		
		boolean haveTrackInfo = false;
		// Restores what onSaveInstanceState wrote; a pending info item marks a track-info request
		// that was interrupted.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			haveTrackInfo = this.pendingTrackInfoItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored status text is pushed straight into the title view, so the bar shows
			// the old text before the service reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not trigger the
		// auto-play track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		
		// If the manager is idle, the playlist is either loaded from its saved file or built here;
		// if it is busy, its result arrives later by broadcast.
		if (!Audio468826_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio468826_track_types, R.array.Audio468826_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// Saved playlists older than 86400000 ms (24 × 60 × 60 × 1000, one day) are not
				// used; with track info showing or pending the age limit drops to 0.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || haveTrackInfo) {
					maxAge = 0L;
				}
				this.loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built synchronously from the track resource arrays
				// with the stored shuffle and repeat modes, so the list is filled at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.resourcePath = "Audio468826/playlist_896953_532887_468826";
				final Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio468826_track_files, R.array.Audio468826_track_titles, R.array.Audio468826_track_descriptions, R.array.Audio468826_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.playlistMode = this.getShuffleMode();
				tracksExpander.repeatMode = this.getRepeatMode();
				tracksExpander.ownerClassName = this.getClass().getName();
				this.playlist = tracksExpander.build();
				this.refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh start expandability is computed here; after recreation the saved values
			// already hold it.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio468826_track_types, R.array.Audio468826_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			// Until the manager's broadcast comes, the playlist it holds is shown.
			this.playlist = Audio468826_PlaylistManager.getCurrentPlaylist();
			if (this.playlist != null) this.refreshPlaylistAdapter();
			if (Audio468826_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		this.setVolumeControlStream(3);
		
		final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
		
		// The current display rotation is recorded; -1 stays if no display is returned.
		final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the tints from the toolbar theme; a toolbar swatch
		// may override them later.
		this.applyThemeColors(-1);
	}
	
	@Override
	protected void onDestroy() {
		// The info loader is cancelled and the pending item dropped before the service reference
		// is cleared and the blink timer stopped.
		if (Audio468826.this.trackInfoTask != null) {
			Audio468826.this.trackInfoTask.cancel(true);
			Audio468826.this.trackInfoTask = null;
		}
		Audio468826.this.pendingTrackInfoItem = null;
		this.audioService = null;
		this.titleBlinkTimer.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is reread on each start.
		this.streamType = PodcastPreferences.getPlayerType(this);
		// A bind is issued only when neither bound nor already requested; BIND_AUTO_CREATE creates
		// the service if needed, and the result arrives in audioServiceConnection.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent svcIntent = new Intent("com.dev.app.hani.chakir.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
			this.bindService(svcIntent, Audio468826.this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside it; its connection starts a CacheSyncTask.
		if (!cacheServiceBound) {
			cacheServiceBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only if onStop has cleared it, so it is
		// registered once per visible period; all use the LocalBroadcastManager, so only
		// in-process broadcasts arrive.
		if (Audio468826.this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.hani.chakir.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			Audio468826.this.audioServiceReceiver = new AudioServiceReceiver();
			if (Audio468826.this.audioServiceReceiver != null) {
				Audio468826.this.localBroadcastManager.registerReceiver(Audio468826.this.audioServiceReceiver, filter);
			}
		}
		if (Audio468826.this.setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.hani.chakir.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			Audio468826.this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (Audio468826.this.setRingtoneReceiver != null) {
				Audio468826.this.localBroadcastManager.registerReceiver(Audio468826.this.setRingtoneReceiver, filter);
			}
		}
		if (Audio468826.this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			Audio468826.this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (Audio468826.this.playlistManagerReceiver != null) {
				Audio468826.this.localBroadcastManager.registerReceiver(Audio468826.this.playlistManagerReceiver, filter);
			}
		}
		// Draws the transport bar from whatever service reference exists now; onServiceConnected
		// redraws it once the binding completes.
		this.updatePlayerUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position, player state and current track are written on every pause.
		this.savePlaybackState();
		// Cleared here; it is set again only when a configuration change retains the instance.
		this.retainingConfig = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is handed to the manager for saving unless the manager is already
		// saving or expanding.
		if (this.playlistExpandable && !Audio468826_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (Audio468826.this.cacheSyncTask != null) {
			Audio468826.this.cacheSyncTask.cancel(true);
			Audio468826.this.cacheSyncTask = null;
		}
		// unbindService is called even when only the request is outstanding, since the binding
		// exists from the bindService call on.
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(Audio468826.this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// Receivers are unregistered and nulled so onStart registers fresh ones.
		if (Audio468826.this.audioServiceReceiver != null) {
			Audio468826.this.localBroadcastManager.unregisterReceiver(Audio468826.this.audioServiceReceiver);
			Audio468826.this.audioServiceReceiver = null;
		}
		if (Audio468826.this.setRingtoneReceiver != null) {
			Audio468826.this.localBroadcastManager.unregisterReceiver(Audio468826.this.setRingtoneReceiver);
			Audio468826.this.setRingtoneReceiver = null;
		}
		if (Audio468826.this.playlistManagerReceiver != null) {
			Audio468826.this.localBroadcastManager.unregisterReceiver(Audio468826.this.playlistManagerReceiver);
			Audio468826.this.playlistManagerReceiver = null;
		}
		// The cached title view and seek bar are dropped and looked up again on the next update.
		this.trackTitleView = null;
		Audio468826.this.seekBar = null;
		this.stopRefreshAnimation();
	}
		
	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's last status decides: EXPANDED asks for a new
		// expansion and SAVED reloads the file with a one-day age limit; other statuses change
		// nothing.
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistStatus status = Audio468826_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; the next onPause
		// clears it.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-null item is stored, since onCreate treats its presence as a pending info
		// request.
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise it is
		// not written and restores as 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				final int scrollY = scrollView.getScrollY();
				this.trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		// These keys are the ones onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission. If the grant now exists and a request is pending, it
		// continues with the storage-permission step; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
					this.requestWritePermission(this.pendingPermissionType, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingPermissionType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(final View v) {
		// A null view is ignored.
		if (v == null) {
			return;
		}
		final int id = v.getId();
		// Play hands the activity's playlist to the service, resets its start position to 0 and
		// starts the current track, or track 0 when there is no playlist.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				playIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
				this.startService(playIntent);
				final String event = getAnalyticsEvent();
				final String label = this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service only when it plays this playlist; otherwise
			// just the local current index moves and the list is redrawn so its highlight follows.
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
			case OFF: {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK: {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS: {
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 shows track info and dialog 3 is the loading spinner; other ids go to super.
		switch (id) {
		case 2: {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
			// time dialog 2 is shown.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Audio468826.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					Audio468826.this.showingTrackInfo = false;
				}
			}).create();
		}
		case 3: {
			// Cancelling the spinner cancels the loader and removes the dialog, so the next
			// showDialog(3) builds a new one and onPrepareDialog starts a new load.
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(this.getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (Audio468826.this.trackInfoTask != null) {
						Audio468826.this.trackInfoTask.cancel(true);
						Audio468826.this.trackInfoTask = null;
						Audio468826.this.pendingTrackInfoItem = null;
						Audio468826.this.removeDialog(3);
					}
				}
			});
			return (Dialog)pd;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}
	
	/**
	 * Yes and No share one listener, which tells them apart by the button id: -1 for positive and
	 * -2 for negative.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Artist, album, year, stream stats and description each show heading, line and text
			// when the value is non-empty and hide all three otherwise; a missing title shows
			// track_has_no_title.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog's layout; it is
						// restored only when a description is shown.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio468826.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts a load for the pending item each time it is prepared, choosing the
			// loader by the kind of track.
			final AudioItem trackItem = this.pendingTrackInfoItem;
			if (trackItem != null) {
				// Live streams are fetched over the network unless the uri equals lastBadStreamUri,
				// which skips straight to empty info.
				if (trackItem.type.isLiveStream()) {
					if (this.isNotLastBadStream(trackItem.uri)) {
						this.pendingTrackInfoItem = trackItem;
						final Fetcher.Callback listener = new TrackInfoFetchCallback(this, trackItem);
						final Fetcher fetcher = new Fetcher(listener);
						this.trackInfoTask = fetcher;
						fetcher.execute(new String[] { trackItem.uri });
						return;
					}
					this.showTrackInfo(trackItem, TrackInfo.empty());
					return;
				}
				this.pendingTrackInfoItem = trackItem;
				// For non-stream tracks the dialog shows the item's title and description with the
				// tags the loader read.
				final InfoCallback listener = new TrackInfoReadyCallback(this, trackItem);
				if (trackItem.isAsset()) {
					final AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
					this.trackInfoTask = assetLoader;
					try {
						final String fileName = trackItem.uri;
						// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves the bare file name.
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// Asset tracks live in the playlist's folder when one is set.
						final String path = (folder != null && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor, which sends control to the catch below.
						assetLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						// Both the loader and the pending item are cleared before the fallback
						// runs.
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							// The switch to the info dialog is posted, so it happens after
							// onPrepareDialog returns rather than while that dialog is being
							// prepared.
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									new TrackInfoFallbackRunnable(Audio468826.this, trackItem).run();
								}
							});
						}
						return;
					}
				}
				// Any other track's info is read by FileInfoLoader from its uri string.
				final FileInfoLoader fileLoader = new FileInfoLoader(listener);
				this.trackInfoTask = fileLoader;
				fileLoader.execute(new String[] { trackItem.uri });
				return;
			}
			// With no pending item, which can happen after a restore, the progress dialog is
			// dismissed and a toast says that no track info could be had.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						new TrackInfoErrorRunnable(Audio468826.this).run();
					}
				});
			}
		}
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
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Shows the result of an info request, and is also called directly for a stream that is not
	 * fetched; the work is posted to the handler so it runs on the UI thread. Info that is null or
	 * the TrackInfo.empty() instance (compared by reference) shows just the item title; otherwise
	 * the song title follows after a blank line, e.g. "Radio" and "Tune" give "Radio", an empty
	 * line, "Tune", and status and listener counts fill the stats section. Artist, album and year
	 * are cleared and the description is the item's own.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		// Clearing the task and pending item first marks the request as finished before the dialog
		// switch happens.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio468826.this.removeDialog(3);
					if (trackInfo == null || trackInfo == TrackInfo.empty()) {
						Audio468826.this.trackInfoTitle = item.title;
						Audio468826.this.trackInfoShoutcast = "";
					}
					else {
						final String separator = System.getProperty("line.separator");
						Audio468826.this.trackInfoTitle = ((trackInfo.getSongTitle().length() > 0) ? (item.title + separator + separator + trackInfo.getSongTitle()) : item.title);
						// A non-zero status counts as online; the stats section is five lines
						// joined by the platform line separator.
						final String status = Audio468826.this.getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						Audio468826.this.trackInfoShoutcast = status + separator + Audio468826.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + Audio468826.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + Audio468826.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + Audio468826.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					Audio468826.this.trackInfoArtist = "";
					Audio468826.this.trackInfoAlbum = "";
					Audio468826.this.trackInfoYear = "";
					Audio468826.this.trackInfoDescription = item.description;
					Audio468826.this.trackInfoScrollY = 0;
					Audio468826.this.showingTrackInfo = true;
					Audio468826.this.showDialog(2);
					Audio468826.this.isNotLastBadStream(item.uri);
				}
			});
		}
	}
	
	private boolean isNotLastBadStream(final String uri) {
		// A null uri never counts as new. A uri equal to lastBadStreamUri, which is saved and restored
		// with the instance state, is not fetched again.
		return uri != null && !uri.equals(this.lastBadStreamUri);
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the track position and the group id selects the action; id -1
		// carries no position and goes to super.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
		// Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound. When system
		// settings are writable the storage-permission step follows at once; otherwise the user is
		// first asked to allow writing settings.
		case 1: {
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					this.requestWritePermission(1, index);
				}
				else {
					this.requestWriteSettingsPermission(1, index);
				}
				return true;
			}
			break;
		}
		case 2: {
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.requestWritePermission(2, index);
				}
				else {
					this.requestWriteSettingsPermission(2, index);
				}
				return true;
			}
			break;
		}
		case 3: {
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.requestWritePermission(3, index);
				}
				else {
					this.requestWriteSettingsPermission(3, index);
				}
				return true;
			}
			break;
		}
		// Share builds the same text as the share menu for this track, falling back to the app
		// name; a missing item or playlist only shows a toast.
		case 4: {
			if (this.shareEnabled) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						String intentExtra = this.buildNowPlayingText(audioItem);
						if (intentExtra.length() == 0) {
							intentExtra = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, intentExtra);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
					return true;
				}
			}
			break;
		}
		default: {
			// Further group ids are handled here; an unknown one goes to super.
			switch (groupId) {
			// Stop acts only when this playlist is the service's and the chosen row is its current
			// track; otherwise the item is consumed without effect.
			case 17: {
				if (this.audioService != null && this.playlist != null) {
					boolean playingSelected = false;
					
					if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						playingSelected = true;
					}
					if (playingSelected) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(stopIntent);
						return true;
					}
				}
				return true;
			}
			// Restart from the beginning: the current track seeks to 0, and the track's stored
			// resume position in the cache service is reset to 0; the list is redrawn when
			// something changed.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean refreshAdapter = false;
					
					if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						refreshAdapter = true;
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setResumePosition(this.playlist.getItemUri(index), 0);
						}
					}
					else if (this.audioCacheService != null) {
						refreshAdapter = true;
						this.audioCacheService.setResumePosition(this.playlist.getItemUri(index), 0);
					}
					if (refreshAdapter) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}
			// Pause applies the same current-track test as stop.
			case 16: {
				if (this.audioService != null && this.playlist != null) {
					boolean playingSelected = false;
					
					if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						playingSelected = true;
					}
					if (playingSelected) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(pauseIntent);
						return true;
					}
				}
				return true;
			}
			// Groups 14 and 15 play the chosen track and then reach the analytics lines below.
			case 14:
			case 15: {
				this.playTrackAt(index);
				break;
			}
			// Download queues a remote, non-live track in the cache service, or starts the cache
			// service with a DOWNLOAD intent and auto-play off when it is not bound.
			case 12: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.queueDownload(audioItem.uri);
								return true;
							}
							final Intent intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", false);
							this.startService(intent);
							return true;
						}
					}
				}
				return true;
			}
			case 13: {
				// Cancel needs the bound cache service; delete below falls back to a DELETE intent
				// when it is not bound.
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			}
			case 19: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteFromCache(audioItem.uri);
							return true;
						}
						final Intent intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", audioItem.uri);
						this.startService(intent);
						return true;
					}
				}
				return true;
			}
			// Download-and-play: a play intent for this track and playlist, titled with the track
			// title when non-empty, is wrapped in a PendingIntent and handed to the cache
			// download, together with a PendingIntent around the manager's load intent for the
			// saved playlist file. Each PendingIntent gets a fresh request code from IdGenerator
			// so it is not merged with earlier ones. Without the bound cache service the same goes
			// out as a DOWNLOAD intent with AUTOPLAY true.
			case 11: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						final int downloadHandlerCode = IdGenerator.nextId();
						final Playlist p = this.playlist;
						final String playlistName = audioItem.title;
						final Intent playIntent = new Intent("com.dev.app.hani.chakir.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX", Audio468826_PlaylistManager.getActionPrefix());
						if (playlistName != null && !playlistName.isEmpty()) {
							playIntent.putExtra("com.dev.app.hani.chakir.extra.TITLE", playlistName);
						}
						final Intent managerIntent = Audio468826_PlaylistManager.createLoadIntent(this, "Audio468826_playlist.json");
						final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), managerIntent, 0);
						playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						final PendingIntent pendingIntent = PendingIntent.getService(this, downloadHandlerCode, playIntent, 0);
						if (pendingIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								final Intent intent2 = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", audioItem.uri);
								intent2.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", true);
								intent2.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(intent2);
							}
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
			final String event = getAnalyticsEvent();
			final String label = this.getActivityTitleForAnalytics();
			return true;
		}
		// Track info stores the item as pending and shows dialog 3, whose preparation starts the
		// load.
		case 6: {
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingTrackInfoItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		}
		return true;
	}

	/**
	 * Builds the menu for a valid position: info (group 6), ringtone only on devices with
	 * telephony, then notification, alarm and share as enabled. Every entry's item id is the
	 * position, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Selects the track locally, then, if the adapter has an item there and the service is known,
	 * hands the playlist to the service and starts that index with auto-play off. The title view
	 * is dropped so it is looked up again. When the service is not bound, the same play intent
	 * binds it; otherwise the bar is redrawn at once.
	 */
	private void playTrackAt(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
		if (selectedItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", index);
			this.startService(playIntent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(playIntent, Audio468826.this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlayerUi();
			}
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public void onTrackClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		this.playTrackAt(position);
		final String event = getAnalyticsEvent();
		final String label = this.getActivityTitleForAnalytics();
	}
	
	/**
	 * The blink toggles the current-time label, not the title; stopping it leaves the label
	 * visible. Nothing happens until that label has been looked up.
	 */
	private void stopTitleBlink() {
		if (Audio468826.this.titleBlinkTimer != null && this.currentTimeView != null) {
			Audio468826.this.titleBlinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True only when both exist and the service's playlist has the same id as the activity's; the
	 * two need not be the same object.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return Audio468826.this.audioService != null && this.playlist != null && this.playlist.hasSameId(Audio468826.this.audioService.getPlaylist());
	}
	
	/**
	 * The label is looked up once and cached; while it is missing from the layout the text is
	 * dropped.
	 */
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	/**
	 * ALL_TRACKS and ONE_TRACK use the primary tint with the repeat or repeat-one icon; OFF shows
	 * the plain repeat icon in the secondary tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}
	
	/**
	 * Pause shows while the service plays this playlist and play shows otherwise, so playback of
	 * another playlist leaves play visible.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean isPlaying = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Second step of setting a sound, needing WRITE_EXTERNAL_STORAGE. The type 1, 2 or 3 doubles
	 * as the permission request code, so onRequestPermissionsResult knows which sound to set. If a
	 * rationale is due, a Yes/No dialog comes first; if already granted, the sound is set now and
	 * the pending values are cleared.
	 */
	private void requestWritePermission(final int playbackType, final int trackIndex) {
		this.pendingPermissionType = playbackType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						switch (id) {
						case -1: {
							ActivityCompat.requestPermissions(Audio468826.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio468826.this.pendingPermissionType);
							break;
						}
						case -2: {
							Audio468826.this.pendingPermissionType = -1;
							Audio468826.this.pendingTrackIndex = -1;
							break;
						}
						default: {
							Audio468826.this.pendingPermissionType = -1;
							Audio468826.this.pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Audio468826.this.pendingPermissionType = -1;
						Audio468826.this.pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, playbackType);
			}
		}
		else {
			// Types map to 1 ringtone, 2 notification and 4 alarm, the RingtoneManager type values
			// that getSoundTypeName also accepts.
			switch (playbackType) {
			case 1: {
				this.setAsSound(trackIndex, 1);
				break;
			}
			case 2: {
				this.setAsSound(trackIndex, 2);
				break;
			}
			case 3: {
				this.setAsSound(trackIndex, 4);
				break;
			}
			}
			this.pendingPermissionType = -1;
			this.pendingTrackIndex = -1;
		}
	}
	
	/**
	 * First step when settings are not writable: Yes opens the system write-settings screen for
	 * this package with request code 50, handled in onActivityResult; No or cancel drops the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int playbackType, final int trackIndex) {
		this.pendingPermissionType = playbackType;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				switch (id) {
				case -1: {
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dev.app.hani.chakir"));
					Audio468826.this.startActivityForResult(intent, 50);
					break;
				}
				case -2: {
					Audio468826.this.pendingPermissionType = -1;
					Audio468826.this.pendingTrackIndex = -1;
					break;
				}
				default: {
					Audio468826.this.pendingPermissionType = -1;
					Audio468826.this.pendingTrackIndex = -1;
					break;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				Audio468826.this.pendingPermissionType = -1;
				Audio468826.this.pendingTrackIndex = -1;
			}
		});
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Codes 1 to 3 match the types used as request codes; on a grant the stored track is set
		// as ringtone, notification or alarm. The pending request is cleared in every case,
		// granted or not.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, 1);
				break;
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, 2);
				break;
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, 4);
				break;
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}
	
	/**
	 * Each run flips the current-time label between visible (0) and invisible (4) while the label
	 * exists.
	 */
	private Runnable titleBlinkRunnable = new Runnable() {
		@Override
		public void run() {
			if (Audio468826.this.currentTimeView != null) {
				Audio468826.this.currentTimeView.setVisibility(Audio468826.this.titleBlinkVisible ? 0 : 4);
				Audio468826.this.titleBlinkVisible = !Audio468826.this.titleBlinkVisible;
			}
		}
	};
	/**
	 * Declared after titleBlinkRunnable because field initialisers run in source order; declared
	 * before it, the Blinker would receive null.
	 */
	private Blinker titleBlinkTimer = new Blinker(this.titleBlinkRunnable);
	
	/**
	 * Needs mounted external storage and a valid, non-live track; a ringtone (type 1) also needs
	 * telephony. When all hold, SetRingtoneService gets the item, the playlist folder and the
	 * type; each failure shows a toast, most naming the sound type.
	 */
	private void setAsSound(final int trackIndex, final int type) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			final AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else {
					if (!this.hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * statusText is stored even when the view is missing, so the text is saved with the instance
	 * state and checked by the receivers.
	 */
	private void setTrackTitle(final String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * A swatch colour of -1 leaves the controls background alone; contentStyle is passed on as the
	 * tint, and -1 there makes applyThemeColors use the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int contentStyle) {
		if (color != -1) {
			this.toolbarColor = color;
			final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(contentStyle);
	}
	
	/**
	 * With -1 the primary tint is the contrast colour of the toolbar theme background, kept
	 * unchanged if there is no toolbar theme; otherwise the given colour is used. The secondary
	 * tint derives from that background and the primary, or equals the primary without a toolbar
	 * theme. The transport icons and the time and title labels are then tinted.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTheme = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
				this.primaryColor = ThemeUtils.getContrastColor(toolbarTheme);
			}
		}
		else {
			this.primaryColor = color;
		}
		this.secondaryColor = this.primaryColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			final int colorBackgroundResId = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
			this.secondaryColor = ThemeUtils.getSecondaryColor(colorBackgroundResId, this.primaryColor);
		}
		final ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleLabel = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleLabel != null) {
			trackTitleLabel.setTextColor(this.primaryColor);
		}
		final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(this.primaryColor);
		}
		final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalLabel = (TextView) this.findViewById(R.id.time_total);
		if (timeTotalLabel != null) {
			timeTotalLabel.setTextColor(this.primaryColor);
		}
	}
	
	/**
	 * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || 
			Settings.System.canWrite(this);

	}
	
	private boolean hasPhoneService() {
		final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as having
		// telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Accepts only the sound types 1, 2 and 4; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		int resId = 0;
		switch (type) {
		case 1: {
			resId = R.string.ringtone;
			break;
		}
		case 2: {
			resId = R.string.notification_sound;
			break;
		}
		case 4: {
			resId = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return this.getString(resId);
	}
	
	/**
	 * The local playlist reshuffles on SHUFFLE; the service's playlist is reshuffled only when it
	 * does not already have the same order as the local one. The mode is stored under
	 * PLAYLIST_MODE with commit, so getShuffleMode returns it at once.
	 */
	private void setPlaylistMode(final Playlist.PlaylistMode mode, final String message) {
		if (this.playlist != null) {
			this.playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(mode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * The service, the local playlist, the indicator and the REPEAT_MODE preference all get the
	 * new mode; a toast shows only for a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * One Toast is reused, so rapid presses replace its text instead of queueing several toasts.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dev.app.hani.chakir.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * The playlist reaches the manager through its static current playlist rather than the intent,
	 * so it is set before the service is started.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dev.app.example.player.Audio468826.PlaylistManager.action.SAVE", null, this, Audio468826_PlaylistManager.class);
		intent.putExtra("com.dev.app.example.player.PlaylistManager.extra.FILENAME", "Audio468826_playlist.json");
		Audio468826_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Asks the manager to read the saved file with the given age limit in milliseconds; the answer
	 * comes through PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to a fresh expansion.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		final Intent intent = new Intent("com.dev.app.example.player.Audio468826.PlaylistManager.action.LOAD", null, this, Audio468826_PlaylistManager.class);
		intent.putExtra("com.dev.app.example.player.PlaylistManager.extra.FILENAME", "Audio468826_playlist.json");
		intent.putExtra("com.dev.app.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}
	
	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the row
	 * saved as listIndex.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio468826));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			final int prevIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(prevIndex);
			}
		}
		// Auto-play runs only once both playlist and service exist. The intent's track plays when
		// the service is stopped, or paused on a playlist with another id; either way it is
		// consumed. Without it, a pending auto-play starts track 0 under the same test.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean playingSelected = this.playlist.hasSameId(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingSelected)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				if (!this.autoPlayPending) {
					return;
				}
				final boolean playingSelected = this.playlist.hasSameId(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingSelected)) {
					this.playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}
	
	/**
	 * Keeps the service in step when a new playlist arrives. If the service's playlist differs
	 * from the activity's and has another id than the new one, nothing changes. With the same id,
	 * the service's current track is found in the new playlist: by the old index when it still
	 * holds the service's current item, else by item, else by uri; e.g. an item found at 5 makes
	 * index 5 current. The new playlist then takes the service's playback state and becomes the
	 * service's playlist.
	 */
	private void syncWithServicePlaylist(final Playlist updatedPlaylist) {
		if (this.audioService != null && updatedPlaylist != null) {
			final Playlist playbackPlaylist = this.audioService.getPlaylist();
			if (playbackPlaylist != null) {
				Playlist.syncState();
				if (!playbackPlaylist.isEqualTo(this.playlist)) {
					if (!playbackPlaylist.hasSameId(updatedPlaylist)) {
						return;
					}
					// Carry the service's current track over to the updated playlist.
					int selectedIndex = playbackPlaylist.getCurrentIndex();
					if (selectedIndex == -1 || !AudioItem.areSame(playbackPlaylist.getItem(selectedIndex), this.audioService.getCurrentItem())) {
						final AudioItem selectedItem = this.audioService.getCurrentItem();
						if (selectedItem != null) {
							selectedIndex = updatedPlaylist.indexOf(selectedItem);
							if (selectedIndex == -1) {
								selectedIndex = updatedPlaylist.indexOfUri(selectedItem.uri);
							}
						}
						else {
							selectedIndex = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(selectedIndex)) {
						updatedPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				updatedPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(updatedPlaylist);
			this.audioService.startPosition = 0;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service plays this screen's playlist is judged against the old
				// playlist, before the field is replaced; a service without a playlist counts too.
				final boolean playingPlaylist = Audio468826.this.audioService != null && (Audio468826.this.audioService.getPlaylist() == null || Audio468826.this.audioService.getPlaylist().hasSameId(Audio468826.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio468826.this.getRepeatMode();
				final Playlist.PlaylistMode shuffleMode = Audio468826.this.getShuffleMode();
				// The new playlist takes the stored shuffle and repeat modes, not those it was
				// saved with.
				final Playlist updatedPlaylist = Audio468826_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					Audio468826.this.playlist = updatedPlaylist;
					Audio468826.this.playlist.repeatMode = repeatMode;
					Audio468826.this.playlist.playlistMode = shuffleMode;
					Audio468826.this.syncWithServicePlaylist(Audio468826.this.playlist);
					Audio468826.this.refreshPlaylistAdapter();
					Audio468826.this.updateShuffleIndicator(Audio468826.this.getShuffleMode());
					Audio468826.this.updateRepeatIndicator(Audio468826.this.getRepeatMode());
					// A loaded playlist is handed to the manager for saving again right away.
					Audio468826.this.savePlaylist();
					if (playingPlaylist) {
						Audio468826.this.audioService.setPlaylist(Audio468826.this.playlist);
						Audio468826.this.audioService.startPosition = 0;
					}
					Audio468826.this.updatePlayerUi();
					// If the service is paused on this playlist, the current-time label resumes
					// blinking.
					if (Audio468826.this.audioService != null && Audio468826.this.isPlayingCurrentPlaylist()
							&& Audio468826.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
							&& Audio468826.this.titleBlinkTimer != null) {
						Audio468826.this.titleBlinkTimer.start();
					}
				}
			}
			else if ("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: a fresh expansion starts.
				Audio468826.this.expandPlaylist();
			}
			else if ("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playingPlaylist = Audio468826.this.audioService != null && (Audio468826.this.audioService.getPlaylist() == null || Audio468826.this.audioService.getPlaylist().hasSameId(Audio468826.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio468826.this.getRepeatMode();
				final Playlist.PlaylistMode shuffleMode2 = Audio468826.this.getShuffleMode();
				final Playlist updatedPlaylist2 = Audio468826_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist2 != null) {
					Audio468826.this.playlist = updatedPlaylist2;
					Audio468826.this.playlist.repeatMode = repeatMode;
					Audio468826.this.playlist.playlistMode = shuffleMode2;
					Audio468826.this.syncWithServicePlaylist(Audio468826.this.playlist);
					Audio468826.this.refreshPlaylistAdapter();
					Audio468826.this.updateShuffleIndicator(Audio468826.this.getShuffleMode());
					Audio468826.this.updateRepeatIndicator(Audio468826.this.getRepeatMode());
					if (playingPlaylist) {
						Audio468826.this.audioService.setPlaylist(Audio468826.this.playlist);
						Audio468826.this.audioService.startPosition = 0;
					}
				}
				// The spinner stops after an expansion even when the manager had no playlist to
				// hand over.
				Audio468826.this.stopRefreshAnimation();
			}
			else if ("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
			else if ("com.dev.app.example.player.Audio468826.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusMessage = intent.getStringExtra("com.dev.app.example.player.PlaylistManager.extra.STATUS");
				if (statusMessage != null) {
					// The STATUS extra is a PlaylistStatus name; only an expansion error changes
					// the screen, by stopping the spinner.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						Audio468826.this.stopRefreshAnimation();
						break;
					}
					}
				}
			}
		}
	}
	
	/**
	 * The manager expands a seed playlist built here from the resource path and stored modes,
	 * handed over through its static current playlist; the resource ids and file name travel in
	 * the intent, and SAVE_AFTER_EXPANDING asks it to save the result. The spinner runs until
	 * PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dev.app.example.player.Audio468826.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio468826_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.resourcePath = "Audio468826/playlist_896953_532887_468826";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playlistMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio468826_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dev.app.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468826_track_files);
		intent.putExtra("com.dev.app.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468826_track_titles);
		intent.putExtra("com.dev.app.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468826_track_descriptions);
		intent.putExtra("com.dev.app.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468826_track_types);
		intent.putExtra("com.dev.app.example.player.PlaylistManager.extra.FILENAME", "Audio468826_playlist.json");
		intent.putExtra("com.dev.app.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}
	
	/**
	 * Writes the first fully visible row, 0 when none is fully visible (-1), and with a playlist
	 * its player state and current index, to the activity's own preferences, which
	 * refreshPlaylistAdapter reads for scrolling.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}
			final SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				final SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", firstVisibleIndex);
					if (this.playlist != null) {
						e.putString("playerState", this.playlist.playerState.name());
						e.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}
	
	/**
	 * Reads the mode stored by setPlaylistMode, SEQUENTIAL by default. The playlist, then the
	 * service, then SEQUENTIAL are consulted only when no preferences object is returned.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.playlistMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Same scheme for repeat, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * A named preferences file for the shuffle and repeat settings, separate from
	 * getPreferences(0), which holds the scroll and track state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.dev.app.example.player.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		else {
			// The menu item is not ready yet; start once the options menu is created.
			pending = true;
		}
		this.refreshAnimating = pending;
	}
	
	/**
	 * Also clears a pending start, so a menu created later shows no spinner.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.refreshAnimating = false;
	}
	
	private void updatePlayerUi() {
		// Looked up again on every call, since onStop drops the cached seek bar.
		Audio468826.this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (Audio468826.this.seekBar != null) {
			// Controls are live only while the service plays this playlist; otherwise the bar is
			// reset to a stopped, no-track state and the list is redrawn.
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				Audio468826.this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					final int duration = this.audioService.getDuration();
					Audio468826.this.seekBar.setMax(duration);
					// The service's now-playing text replaces the title when the title view has
					// not been looked up, no title is stored, or it is the no_track placeholder.
					if ((this.trackTitleView == null || this.statusText == null) || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					String timeText = "0:00";
					// A position or duration of -1 shows 0:00; the seek bar's max is the duration,
					// so progress shares its unit with getCurrentPosition.
					final int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio468826.this.seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						Audio468826.this.seekBar.setProgress(0);
					}
					this.setCurrentTimeText(timeText);
					timeText = "0:00";
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					}
					this.setTotalTimeText(timeText);
					// While playing, progressUpdater is posted to run in one second and then keeps
					// itself going.
					if (this.audioService.isPlaying()) {
						Audio468826.this.seekBar.postDelayed(Audio468826.this.progressUpdater, 1000L);
					}
				}
				else {
					Audio468826.this.seekBar.setProgress(0);
				}
				Audio468826.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek, and only when this playlist is playing; the time
						// label follows the thumb either way.
						if (fromUser && Audio468826.this.audioService != null) {
							if (Audio468826.this.isPlayingCurrentPlaylist()) {
								Audio468826.this.audioService.seekTo(progress);
							}
							Audio468826.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				Audio468826.this.seekBar.setEnabled(false);
				Audio468826.this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTitleBlink();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder svc) {
		    // The service reference comes from the binder; the bar is redrawn at once and, if the
		    // service is paused on this playlist, the time label starts blinking.
		    audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();
		    serviceBound = true;
		    updatePlayerUi();
		    if (audioService != null && isPlayingCurrentPlaylist() &&
		        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		        if (titleBlinkTimer != null) {
		            titleBlinkTimer.start();
		        }
		    }

		    if (playlist != null && audioService != null) {
		        // Fix up the restored playlist if necessary.
		        Playlist audioServicePlaylist = audioService.getPlaylist();
		        // An empty service gets this playlist without auto-play; a service already holding
		        // a playlist with the same id wins instead, and this screen and its adapter adopt
		        // the service's object, so both share one current index and state.
		        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
		            audioService.setPlaylist(playlist);
		            audioService.startPosition = 0;
		            audioService.setAutoPlay(false);
		        }
		        else if (playlist.hasSameId(audioServicePlaylist)) {
		            playlist = audioServicePlaylist;
		            audioService.startPosition = 0;
		            audioService.setAutoPlay(false);
		            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.setPlaylist(audioServicePlaylist);
		            }
		        }
		        // Pending auto-play is served here when the service connects after the playlist
		        // exists; refreshPlaylistAdapter covers the opposite order.
		        if (autoPlayTrack >= 0) {
		            playTrackAt(autoPlayTrack);
		            autoPlayTrack = -1;
		            autoPlayPending = false;
		        }
		        else if (autoPlayPending) {
		            playTrackAt(0);
		            autoPlayPending = false;
		        }
		    }

		    updateShuffleIndicator(getShuffleMode());
		    updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its old reference.
		@Override
		public void onServiceDisconnected(ComponentName cn) { serviceBound = false; }
	};
	
	/**
	 * SHUFFLE tints the icon with the primary colour; SEQUENTIAL resets the shuffle icon and uses
	 * the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
	    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null) {
	        if (mode == Playlist.PlaylistMode.SHUFFLE) {
	            shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	        } else {
	            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	        }
	    }
	}
	
	/**
	 * Updates the seek bar and time label from the service and reposts itself every 1000 ms while
	 * playing; once playback stops or pauses the chain ends, and a -1 position shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
	        if (audioService != null) {
	            if (seekBar != null) {
	                int pos = audioService.getCurrentPosition();
	                if (pos != -1) {
	                    seekBar.setProgress(pos);
	                    setCurrentTimeText(TimeFormatter.format(pos));
	                }
	                else {
	                    seekBar.setProgress(pos);
	                    setCurrentTimeText("0:00");
	                }
	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressUpdater, 1000L);
	                }
	            }
	       }
	    }
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	        cacheServiceBound = true;

	        // The current and preload files are set before CacheSyncTask starts reconciling
	        // records with this playlist.
	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.preload("Audio468826_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = Audio468826.this;
			cacheSyncTask.execute();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	        cacheServiceBound = false;
	        cacheLoader = null;
	    }
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();

	        // Broadcasts are ignored unless the service plays this screen's playlist, so another
	        // playlist's state never reaches this bar.
	        if (!isPlayingCurrentPlaylist()) {
	            return;
	        }

	        if ("com.dev.app.hani.chakir.broadcast.STATE_CHANGED".equals(action)) {
	            String stateText = intent.getStringExtra("com.dev.app.hani.chakir.extra.STATE");
	            intent.getIntExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
	            // The STATE extra holds an AudioService.PlaybackState name.
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
	            switch (state) {
	                // Preparing shows the new title and the pause button and rewinds the bar;
	                // Playing redraws everything; Paused shows play and blinks the time; Stopped
	                // rewinds and blanks a real title while keeping the placeholder.
	                case Preparing:
	                    if (audioService != null) {
	                        String trackTitle = audioService.getNowPlayingText();
	                        setTrackTitle(trackTitle);
	                    }
	                    updatePlayPauseButtons(true);
	                    stopTitleBlink();
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTimeText("0:00");
	                    break;
	                case Playing:
	                    updatePlayerUi();
	                    updatePlayPauseButtons(true);
	                    stopTitleBlink();
	                    break;
	                case Paused:
	                    updatePlayPauseButtons(false);
	                    if (titleBlinkTimer != null) {
	                        titleBlinkTimer.start();
	                    }
	                    break;
	                case Stopped: {
	                    if (seekBar == null) {
	                        seekBar = (SeekBar) findViewById(R.id.seekbar);
	                    }
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTimeText("0:00");
	                    updatePlayPauseButtons(false);
	                    stopTitleBlink();
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
	                    }
	                    break;
	                }
	                default:
	                    break;
	            }
	            // The list is redrawn after any state change so its rows can follow the new state.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        } else if ("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED".equals(action)) {
	            if (seekBar != null) {
	                // A missing SEEK_POSITION extra counts as 0.
	                int pos = intent.getIntExtra("com.dev.app.hani.chakir.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(pos);
	                setCurrentTimeText(TimeFormatter.format(pos));
	            }
	        } else if ("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String nowPlayingText = intent.getStringExtra("com.dev.app.hani.chakir.extra.NOW_PLAYING_TEXT");
	            // An empty text shows the no_track placeholder; a real text is blanked while the
	            // service is stopped and a real title is already shown.
	            if (nowPlayingText == null || nowPlayingText.length() == 0) {
	                nowPlayingText = getString(R.string.no_track);
	            }
	            else {
	                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
	                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    nowPlayingText = "";
	                }
	            }
	            setTrackTitle(nowPlayingText);
	        } else if ("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.dev.app.hani.chakir.broadcast.ERROR".equals(action)) {
	            String errorText = intent.getStringExtra("com.dev.app.hani.chakir.extra.ERROR_MESSAGE");
	            // An error message replaces the title; without one nothing changes.
	            if (errorText != null) {
	                setTrackTitle(errorText);
	            }
	        }
	    }
	}
	
	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for it.
	 */
	boolean isCachedFileAvailable(final String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
	}
	
	/**
	 * Reconciles the cache service's records for this playlist's tracks with the files on disk and
	 * the playback state, off the UI thread, stopping early when cancelled. host must be set
	 * before execute. The result is a Boolean telling onPostExecute whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio468826 host;
		@Override
		protected Object doInBackground(final Object... params) {
			boolean updated = false;
			if (this.host.playlist != null && this.host.audioCacheService != null) {
				final boolean autoCache = CachePolicy.isCacheEnabled();
				final boolean downloadAudio = CachePolicy.isAutoDownloadEnabled();
				boolean playingCurrent = false;
				AudioItem currentItem = null;
				// With a known service, the current item is the service's only when it plays this
				// playlist; otherwise AudioItem.empty() is compared instead.
				if (this.host.audioService != null) {
					playingCurrent = this.host.playlist.hasSameId(this.host.audioService.getPlaylist());
					currentItem = playingCurrent ? this.host.audioService.getCurrentItem() : AudioItem.empty();
					updated = false;
					for (int playlistSize = this.host.playlist.size(), i = 0; i < playlistSize && !this.isCancelled(); ++i) {
						final AudioItem item = this.host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						final boolean isCurrent = item.isSameItem(currentItem);
						if (this.host.audioCacheService.isLoaded(uri)) {
							final CacheItem cacheItem = this.host.audioCacheService.getItem(uri);
							// A record marked cached loses that mark when caching is off or its
							// file is gone; a DOWNLOADED record becomes cached when caching is on
							// and the file exists, and drops to NONE otherwise.
							if (cacheItem.cached) {
								if (!autoCache || !this.host.isCachedFileAvailable(cacheItem.fileName)) {
									this.host.audioCacheService.setCached(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoCache && this.host.isCachedFileAvailable(cacheItem.fileName)) {
									this.host.audioCacheService.setCached(uri, true);
								}
								else {
									this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, a QUEUED remote, non-live track is queued
							// again; a PLAYING or STREAMING mark on a track that is not the one
							// playing becomes STOPPED.
							if (downloadAudio && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									this.host.audioCacheService.queueDownload(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!playingCurrent || !isCurrent) {
									this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The track the service is on is marked STREAMING or PLAYING while
						// playing, by what the service reports, and PAUSED while paused.
						if (playingCurrent && isCurrent) {
							if (this.host.audioService.isPlaying()) {
								this.host.audioCacheService.setStatus(uri, this.host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								updated = true;
							}
							else if (this.host.audioService.isPaused()) {
								this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else {
					// Without a service only the cached and DOWNLOADED rules apply, and updated
					// turns true for each record changed.
					updated = false;
					for (int playlistSize2 = this.host.playlist.size(), j = 0; j < playlistSize2 && !this.isCancelled(); ++j) {
						final AudioItem item = this.host.playlist.getItem(j);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						if (!this.host.audioCacheService.isLoaded(uri)) {
							continue;
						}
						final CacheItem cacheItem = this.host.audioCacheService.getItem(uri);
						if (cacheItem.cached) {
							if (autoCache && this.host.isCachedFileAvailable(cacheItem.fileName)) {
								continue;
							}
							this.host.audioCacheService.setCached(uri, false);
						}
						else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (autoCache && this.host.isCachedFileAvailable(cacheItem.fileName)) {
								this.host.audioCacheService.setCached(uri, true);
							}
							else {
								this.host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						updated = true;
					}
				}
			}
			else if (this.host.playlist != null) {}
			return new Boolean(updated);
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(final Object result) {
			final Boolean updated = (Boolean)result;
			// The list is redrawn only when the task was not cancelled and some record changed.
			if (!this.isCancelled() && updated && this.host.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
