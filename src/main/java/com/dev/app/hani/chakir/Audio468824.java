/*
 * Shows an audio playlist, drives playback through AudioService, and manages downloads through
 * AudioCacheService, keeping its controls in step with both. onCreate either builds the playlist
 * at once from resource arrays or asks Audio468824_PlaylistManager to load or expand it, and the
 * result comes back as a local broadcast. onStart binds both services and registers three local
 * receivers; onStop saves, unbinds and unregisters them. The playlist field is shared with the
 * service: whenever the ids match, the service's copy or state is adopted so the list, seek bar
 * and buttons reflect real playback. Shuffle and repeat modes live in shared preferences and are
 * reapplied to every new playlist.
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

public class Audio468824 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ItemContextListener {
	/**
	 * Static, so all instances share one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * One file name is shared by loadPlaylist, expandPlaylist, savePlaylistFile and the load
	 * intent that group 11 attaches to a download, so all of them read and write the same saved
	 * playlist.
	 */
	final static String PLAYLIST_FILENAME = "Audio468824_playlist.json";
	private static boolean defaultFlag = true;
	/**
	 * A ringtone request waiting on a permission or settings screen. The type is the menu group
	 * (1, 2 or 3) and the index is the track. -1 in both means nothing is pending, and every
	 * outcome path resets them to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private AudioService audioService;
	private int toolbarColor;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The track index from the launching intent, or -1. Whichever runs first with both a playlist
	 * and a bound service consumes it: onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playback of track 0 on the same consumption path as autoPlayTrack; it is cleared
	 * once used.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the playlist comes from the playlist manager rather than being built in place. It
	 * turns on refresh handling, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean startProgressWhenReady;
	private CacheHandle nowPlayingTask;
	private AudioCacheService audioCacheService;
	/**
	 * onStart sets this to true before the connection arrives, so it also means a bind has been
	 * requested and onStop must unbind.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * -1 means not yet filled. onCreate fills it once from AppInfo.getAppNameResId, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * These defaults hold until applyThemeColor replaces them. The highlight color tints the main
	 * controls, and the secondary color tints inactive shuffle and repeat icons.
	 */
	private int highlightColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Flipped on every blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * True while the track-info dialog (id 2) is on screen. It is saved and restored, so a
	 * recreated activity prepares the dialog again with the stored fields.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is null when no
	 * request is running.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoLoader infoTask;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The stream URI that isNotLastBadStream compares against. It survives recreation under the
	 * "LastBad7Html" bundle key.
	 */
	volatile String lastBadStreamUri;
	/**
	 * These flags gate the context-menu entries, both where they are added and where they are
	 * handled.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected. With it, onStart
	 * does not bind twice and onStop still unbinds a connection that has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private final Handler handler = new Handler();
	/**
	 * Filled from the display rotation in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Handles the player service binding. On connect it reconciles the playlist: an empty service
	 * list receives ours; a service list with the same id replaces ours, keeping its current index
	 * and state, and is pushed into the adapter. A service list with another id is left alone. Any
	 * pending autoplay then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service, and the null checks below allow for
			// it yielding null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			serviceBound = true;
			updatePlayerControls();
			// Playback paused on this playlist shows a blinking time, the same as when a Paused
			// broadcast arrives.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// The service has nothing to play, so this activity's playlist becomes the
				// service's, without autoplay and starting at position 0.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.hasSameId(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// An explicit track index takes precedence over the generic play-first request.
				// Both flags are cleared so a reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the saved preferences, not the service, because both setters write the
			// preferences.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Handles the cache service binding. Once connected, it points the service at its cache files
	 * and starts a CacheSyncTask to reconcile cache entries with the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio468824_cache.dat");

			// The task is kept in a field so onStop can cancel it. The activity is handed over
			// explicitly because the task reads its fields from the background thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio468824.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			nowPlayingTask = null;
		}
	};

	/**
	 * Blinker invokes this repeatedly. Each run shows or hides the current-time view and flips
	 * blinkVisible, which produces the blink while paused.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service position, then reposts itself after 1000
	 * ms while the service reports playing. The loop ends when playback stops or when onStop
	 * clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none, so the text falls back to 0:00.
				if (currPosition != -1) {
					seekBar.setProgress(currPosition);
					setCurrentTimeText(TimeFormatter.format(currPosition));
				} else {
					seekBar.setProgress(currPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio468824_activity_title);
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

	/**
	 * The reachability answer depends on the "material" value passed to the shared checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Permission granted with a request still pending: go on to the storage-permission
			// step with the saved type and track. Otherwise drop the pending request.
			if (canWriteSystemSettings() == true) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					checkPermissionThenSet(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		Intent intent;
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play always hands the local playlist to the service and resumes at the
				// playlist's current index, or at 0 with no playlist. Player type 0 accompanies
				// the index.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null,
						Audio468824.this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						Audio468824.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						Audio468824.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service is on another playlist or unbound, prev only moves the local
			// cursor, and the list is redrawn to show the new current row.
			if (isPlaylistPlaying()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						Audio468824.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio468824.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null,
						Audio468824.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio468824.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so this press turns shuffle off.
			if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each press advances the repeat mode in the cycle OFF to ONE_TRACK to ALL_TRACKS and
			// back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
		// Ringtone, notification sound and alarm take two steps. Write-settings permission comes
		// first, through the system screen when missing, and then storage permission inside
		// checkPermissionThenSet.
		case 1:
			if (showRingtoneOption) {
				if (canWriteSystemSettings()) {
					checkPermissionThenSet(1, index);
				} else {
					requestWriteSettingsThenSet(1, index);
				}
			}
			break;

		case 2:
			if (showNotificationOption) {
				if (canWriteSystemSettings()) {
					checkPermissionThenSet(2, index);
				} else {
					requestWriteSettingsThenSet(2, index);
				}
			}
			break;

		case 3:
			if (showAlarmOption) {
				if (canWriteSystemSettings()) {
					checkPermissionThenSet(3, index);
				} else {
					requestWriteSettingsThenSet(3, index);
				}
			}
			break;

		// Shares the track's text as plain text. An empty result from buildNowPlayingText falls
		// back to a line naming the app.
		case 4:
			if (showShareOption) {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						String text = buildNowPlayingText(item2);
						if (text.length() == 0) {
							text = getString(
									R.string.listening_to,
									AppInfo.getAppName(this,
											accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(Audio468824.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio468824.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Stores the item and shows progress dialog 3. Its onPrepareDialog starts the loader that
		// fits the item.
		case 6:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					item2.type.isLiveStream();
					gettingTrackInfo = item2;
					Audio468824.this.showDialog(3);
				}
			}
			break;

		// Download-then-play applies only to remote items that are not live streams. The play
		// intent is wrapped in a PendingIntent that the cache service fires after the download, so
		// playback starts even if this activity is gone.
		case 11:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isRemote()
						&& !item2.type.isLiveStream()) {
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = item2.title;
					Intent playIntent = new Intent(
							"com.dev.app.hani.chakir.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(
							"com.dev.app.hani.chakir.extra.TRACK_INDEX",
							index);
					playIntent.putExtra(
							"com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra(
								"com.dev.app.hani.chakir.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX",
							Audio468824_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(
								"com.dev.app.hani.chakir.extra.TITLE",
								title);
					}
					Intent loadIntent = Audio468824_PlaylistManager
							.createLoadIntent(this, PLAYLIST_FILENAME);
					// Each PendingIntent gets its own request code from IdGenerator.nextId(). With
					// flags 0, a second getService call for an equal Intent returns the existing
					// PendingIntent and keeps its old extras. A fresh code stops the track index,
					// title and load intent of one request from replacing those of another.
					playIntent.putExtra(
							"com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									IdGenerator.nextId(), loadIntent, 0));
					// getService may return null, and in that case the user sees an error toast
					// and no download is started.
					PendingIntent pendingPlay = PendingIntent.getService(
							this, requestCode, playIntent, 0);
					if (pendingPlay != null) {
						// When bound, the cache service is called directly. Otherwise an explicit
						// DOWNLOAD intent carries the same URI and PendingIntent and starts the
						// service.
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri,
									false, true, pendingPlay);
						} else {
							Intent serviceIntent = new Intent(
									"com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.dev.app.hani.chakir.extra.FROM_URI",
									item2.uri);
							serviceIntent.putExtra(
									"com.dev.app.hani.chakir.extra.AUTOPLAY",
									true);
							serviceIntent.putExtra(
									"com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT",
									pendingPlay);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Audio468824.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Queues a download with no autoplay. It takes the same bound or unbound paths as group
		// 11, again only for remote items that are not live streams.
		case 12:
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isRemote()
						&& !item2.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(item2.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.dev.app.hani.chakir.extra.FROM_URI",
								item2.uri);
						serviceIntent.putExtra(
								"com.dev.app.hani.chakir.extra.AUTOPLAY",
								false);
						startService(serviceIntent);
					}
				}
			}
			break;

		// Cancelling needs the bound service; when unbound, nothing is sent.
		case 13:
			if (playlist != null && audioCacheService != null) {
				final AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					audioCacheService.cancelDownload(item2.uri);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when this row is the service's current track on the same
		// playlist. That way the wrong track is never paused from another row's menu.
		case 16:
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.hasSameId(servicePlaylist)
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
							null, Audio468824.this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.hasSameId(servicePlaylist)
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null, Audio468824.this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;

		// Restart from the beginning. For the playing row this seeks to 0 and clears the cached
		// resume point. For any other row, only the resume point is cleared, and only when the
		// cache service is bound. The list is redrawn only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean res = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.hasSameId(servicePlaylist)
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setResumePosition(
								playlist.getItemUri(index), 0);
					}
					res = true;
				} else if (audioCacheService != null) {
					audioCacheService.setResumePosition(
							playlist.getItemUri(index), 0);
					res = true;
				}
				if (res) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Removes the item from the cache, directly when bound and through a DELETE intent
		// otherwise.
		case 19:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(item2.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.dev.app.hani.chakir.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.dev.app.hani.chakir.extra.FROM_URI",
								item2.uri);
						startService(serviceIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean trackInfoWasShown = false;
		setToolbarTitle(R.string.Audio468824_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
			// layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The audio_main layout must contain R.id.recycler, because this view is used without a
		// null check here and in many handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(Audio468824.this);
		}
		// A non-null bundle means recreation, and the dialog, status and refresh state are
		// restored. The keys must match onSaveInstanceState exactly.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			trackInfoWasShown = showingTrackInfo;
			lastBadStreamUri = bundle.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) bundle
					.getParcelable("GettingTrackInfo");
			// An info request in progress counts as a shown dialog, which changes the age limit
			// passed to loadPlaylist below.
			if (gettingTrackInfo != null) {
				trackInfoWasShown = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on first creation, so a rotation does not start the
		// track again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the playlist manager is idle, the playlist is either loaded from file (expandable)
		// or built at once from the resource arrays with the saved modes. While it is busy, its
		// in-memory playlist is shown until its broadcast arrives.
		if (Audio468824_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio468824_track_types,
							R.array.Audio468824_track_files);
			// Worked case: a fresh start with no info dialog passes 86400000 ms, while a
			// recreation that had the dialog up passes 0.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start accepts a saved playlist up to one day old
				loadPlaylist(!showingTrackInfo && !trackInfoWasShown ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.resourcePath = "Audio468824/playlist_896953_532887_468824";
				Playlist.PlaylistExpander tracksExpander = expander
						.withResources(this, R.array.Audio468824_track_files,
								R.array.Audio468824_track_titles,
								R.array.Audio468824_track_descriptions,
								R.array.Audio468824_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.playlistMode = getSavedShuffleMode();
				tracksExpander.repeatMode = getSavedRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				// Computed only on first creation; otherwise the restored bundle value stands.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio468824_track_types,
								R.array.Audio468824_track_files);
			}
			// Until the manager's broadcast comes, the playlist it holds is shown.
			playlist = Audio468824_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) refreshPlaylistView();
			// An expansion already in progress shows the spinner, or defers it until the menu
			// exists.
			if (Audio468824_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take the highlight color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both closing paths clear the flag, so a later recreation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling the progress dialog stops the loader and discards the
							// dialog, so the next request builds a fresh one.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
							}
						}
					});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareItem = menu
					.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu
					.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.PlaylistMode mode;
		Playlist.RepeatMode repeatMode;
		boolean ret = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistView can scroll
			// back after the new list arrives.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share: {
			String text = "";
			// While the service has a prepared track, its now-playing text plus the URI of a
			// remote item is shared. Otherwise the local current item is described, and an empty
			// result becomes the app-name line.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppInfo.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}
		// This entry only shows a toast saying there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(Audio468824.this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
			ret = false;
			mode = Playlist.PlaylistMode.SHUFFLE;
			setShuffleMode(mode, null);
			break;
		case R.id.shuffle_mode_off:
			ret = false;
			mode = Playlist.PlaylistMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			break;
		// Repeat changes need a playlist; without one the item falls through to super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				ret = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				ret = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				ret = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio468824.this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			ret = false;
			break;
		}
		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are saved on every pause, so refreshPlaylistView
		// can scroll back later.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called before each display of a managed dialog. For dialog 2 it fills the fields. For
		// dialog 3 it starts the info loader.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Nothing is filled unless the dialog is meant to be showing and its view was inflated
			// in onCreateDialog.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView text = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (text != null) {
				text.setText(trackInfoTitle != null
						&& trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			// Artist, album, year, stream data and description each have a heading, a divider and
			// a text. All three appear only when the field is non-empty and are GONE otherwise.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog lays out the new text;
						// scrolling earlier would have no height to move within.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// No item to look up, which can follow a recreation that lost the request, so the
			// failure task is posted instead.
			final AudioItem pendingAudioItem = gettingTrackInfo;
			if (pendingAudioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							new Audio468824_TrackInfoFailureTask(Audio468824.this).run();
						}
					});
				}
				return;
			}
			// A live stream is queried over the network unless its URI equals lastBadStreamUri. A
			// known-bad stream shows the dialog with empty info at once.
			if (pendingAudioItem.type.isLiveStream()) {
				// Skip the stream lookup for a URL that already gave no info
				if (isNotLastBadStream(pendingAudioItem.uri)) {
					gettingTrackInfo = pendingAudioItem;
					Fetcher shoutcastLoader = new Fetcher(new Audio468824_TrackFetchCallback(this, pendingAudioItem));
					infoTask = shoutcastLoader;
					shoutcastLoader.execute(new String[] { pendingAudioItem.uri });
					return;
				}
				showTrackInfo(pendingAudioItem, TrackInfo.empty());
				return;
			}
			gettingTrackInfo = pendingAudioItem;
			final InfoCallback listener = new Audio468824_TrackMetadataCallback(this, pendingAudioItem);
			// Asset items are opened through the asset manager, prefixed by the playlist folder
			// when there is one. For example, folder "music" and URI "a.mp3" open "music/a.mp3".
			// Any other item goes to FileInfoLoader with its URI.
			if (pendingAudioItem.isAsset()) {
				AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
				infoTask = assetLoader;
				try {
					String filename = pendingAudioItem.uri;
					String assetFolder = playlist != null ? playlist.folder : null;
					if (assetFolder != null && !"".equals(assetFolder)) {
						filename = assetFolder + "/" + filename;
					}
					assetLoader.execute(new AssetFileDescriptor[] { getAssets()
							.openFd(filename) });
				} catch (IOException e) {
					e.printStackTrace();
					infoTask = null;
					gettingTrackInfo = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								new Audio468824_ShowTrackInfoTask(Audio468824.this, pendingAudioItem).run();
							}
						});
					}
				}
				return;
			}
			FileInfoLoader fileLoader = new FileInfoLoader(listener);
			infoTask = fileLoader;
			fileLoader.execute(new String[] { pendingAudioItem.uri });
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				Playlist.PlaylistMode mode = getSavedShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					subItem = subMenu
							.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the pending request type from checkPermissionThenSet. Types 1, 2 and
		// 3 map to ringtone types 1, 2 and 4, and a denial sets nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Pending state is cleared after every result, granted or not, so a stale request cannot
		// fire later.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed on return. An EXPANDED status triggers a new
		// expansion, and a SAVED status reloads the file if it is at most one day old.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio468824_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The pending item is saved only when a request is running; onCreate reads it back and
		// treats it as a shown dialog.
		if (gettingTrackInfo != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		bundle.putString("LastBad7Html", lastBadStreamUri);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is left out, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			// The bind uses an explicit START intent with player type 0. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.dev.app.hani.chakir.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// All service broadcasts arrive through LocalBroadcastManager, so they stay inside this
		// app and are delivered on the main thread.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.hani.chakir.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.dev.app.hani.chakir.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.dev.app.hani.chakir.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}
		// Run before any connection exists too, so a missing service shows the disabled, no-track
		// state.
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Audio468824_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		// With seekBar null, a progressUpdater run already posted returns without reposting, which
		// ends the update loop.
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
			int textAndIconColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textAndIconColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.dev.app.hani.chakir.broadcast.STATE_CHANGED"
					.equals(intentAction)) {
				String stateString = intent
						.getStringExtra("com.dev.app.hani.chakir.extra.STATE");
				intent.getIntExtra(
						"com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name. The sender must always supply
				// one of the AudioService.PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				// Stopped resets the bar, shows play and clears a real title. Preparing shows the
				// new title and pause and zeroes the bar. Playing refreshes all controls. Paused
				// shows play and blinks the time. The list is then redrawn so the row states
				// match.
				switch (state) {
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The no_track placeholder is left as it is, and any other title is blanked.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
				return;
			}
			if ("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED"
					.equals(intentAction)) {
				if (seekBar != null) {
					int seekPos = intent
							.getIntExtra(
									"com.dev.app.hani.chakir.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				return;
			}
			if ("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(intentAction)) {
				String text = intent
						.getStringExtra(
								"com.dev.app.hani.chakir.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. With the service stopped and a real
				// title already shown, the new text is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitleText(text);
				return;
			}
			if ("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED"
					.equals(intentAction)) {
				return;
			}
			// Error messages take the title line, and the next title change replaces them.
			if ("com.dev.app.hani.chakir.broadcast.ERROR".equals(intentAction)) {
				String msg = intent
						.getStringExtra("com.dev.app.hani.chakir.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitleText(msg);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				// updateService is worked out before playlist is replaced, so the service list is
				// compared with the old local playlist. Only a null or same-id service list is
				// replaced, leaving another screen's playback untouched.
				boolean updateService = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					updateService = serviceList == null
							|| serviceList.hasSameId(playlist);
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio468824_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					mergeWithService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// A freshly loaded playlist is written back to the file.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				boolean updateService = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					updateService = serviceList == null
							|| serviceList.hasSameId(playlist);
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
				Playlist expandedPlaylist = Audio468824_PlaylistManager
						.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					mergeWithService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The expansion is finished, so the spinner goes away whether or not a playlist
				// came back.
				hideRefreshAction();
			} else if ("com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction)) {
			} else if ("com.dev.app.sample.player.Audio468824.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {
				String statusString = intent
						.getStringExtra("com.dev.app.sample.player.PlaylistManager.extra.STATUS");
				// valueOf throws on an unknown status name, so the manager must send a
				// PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by hiding the
				// spinner.
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						return;

					case ERROR_LOADING:
					case ERROR_SAVING:
						return;

					default:
						return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET"
					.equals(intentAction)) {
			} else {
				return;
			}
		}
	}

	/**
	 * Reconciles cache entries for every playlist item in the background. Entries whose file is
	 * missing lose their cached flag, finished downloads become cached or reset to NONE, and
	 * queued items are queued again when auto-download is on. When the service is bound, the
	 * current item's status is set from the service and other items marked playing or streaming
	 * become STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio468824 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updateList = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoCache = CachePolicy.isCacheEnabled();

				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist
							.hasSameId(activity.audioService.getPlaylist());
					// On another playlist, an empty item stands in for the current one, so the
					// per-item current-track check below matches nothing.
					AudioItem currentItem = samePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean gotCurrent = item
									.isSameItem(currentItem);
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								// Drop cache entries whose file has gone missing
								if (cacheItem.cached) {
									// With caching off, fileFound is always false. Every cached
									// entry is then uncached, and every DOWNLOADED entry is reset
									// to NONE.
									boolean fileFound = autoCache
											&& activity.cacheFileExists(cacheItem.fileName);
									if (!fileFound) {
										activity.audioCacheService.setCached(uri,
												false);
										updateList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = autoCache
											&& activity.cacheFileExists(cacheItem.fileName);
									if (fileFound) {
										activity.audioCacheService
												.setCached(uri, true);
									} else {
										activity.audioCacheService
												.setStatus(uri,
														CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Auto-download re-queues QUEUED entries, but only remote items
								// that are not live streams.
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()
											&& !item.type
													.isLiveStream()) {
										activity.audioCacheService
												.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !gotCurrent)) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change otherwise.
							if (samePlaylist && gotCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
									updateList = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the file checks run; no playback status is
					// touched.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								if (cacheItem.cached) {
									boolean fileFound = autoCache
											&& activity.cacheFileExists(cacheItem.fileName);
									if (!fileFound) {
										activity.audioCacheService.setCached(uri,
												false);
										updateList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = autoCache
											&& activity.cacheFileExists(cacheItem.fileName);
									if (fileFound) {
										activity.audioCacheService
												.setCached(uri, true);
									} else {
										activity.audioCacheService
												.setStatus(uri,
														CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(updateList);
		}

		@Override
		protected void onPostExecute(Boolean updateList) {
			// Runs on the main thread and redraws the list only when some entry changed and the
			// task was not cancelled.
			if (!isCancelled() && updateList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds a share line. The title comes first, then album, artist and year in parentheses,
	 * skipping empty parts, then the URI for remote items. An item without a title uses its URI
	 * alone. For example, title "Song", no album, artist "Band", year "1999" and a local file give
	 * "Song (Band, 1999)" inside the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				if (gotAlbum || gotArtist || gotYear) {
					text = title + " (";
					if (gotAlbum) {
						text += album;
						if (gotArtist) {
							text += ", " + artist;
						}
						if (gotYear) {
							text += ", " + year;
						}
					} else if (gotArtist) {
						text += artist;
						if (gotYear) {
							text += ", " + year;
						}
					} else if (gotYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty text stays empty, so the caller shares the app name instead.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the request, then either sets the sound at once when storage permission is already
	 * held, explains and asks through a dialog, or asks directly. The request type doubles as the
	 * permission request code, which onRequestPermissionsResult maps back.
	 */
	private void checkPermissionThenSet(final int request, final int item) {
		pendingRequestType = request;
		pendingTrackIndex = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Menu type 3 becomes ringtone type 4, the value setAsSound and getSoundTypeName use
			// for the alarm.
			switch (request) {
			case 1:
				setAsSound(item, 1);
				break;

			case 2:
				setAsSound(item, 2);
				break;

			case 3:
				setAsSound(item, 4);
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showChoiceDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType is used as the request code, so the result
								// handler can tell which sound to set.
								ActivityCompat
										.requestPermissions(
												Audio468824.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}

						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					request);
		}
	}

	private void requestWriteSettingsThenSet(final int request, final int item) {
		// Asks the user before opening the system write-settings screen for this package. The
		// result comes back to onActivityResult under code 50 with the pending request still
		// stored.
		pendingRequestType = request;
		pendingTrackIndex = item;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.dev.app.hani.chakir"));
							Audio468824.this.startActivityForResult(intent, 50);
							break;
						}
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSystemSettings() {
		// Before Android 6.0 there is no runtime check, so writing is allowed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void loadPlaylist(long maxOldMillisecs) {
		// Asks the playlist manager service to load the saved file if it is no older than
		// maxOldMillisecs. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent intent = new Intent("com.dev.app.sample.player.Audio468824.PlaylistManager.action.LOAD",
				null, this, Audio468824_PlaylistManager.class);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxOldMillisecs);
		startService(intent);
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
		gettingTrackInfo = null;
	}

	/**
	 * Clears the request state at once and then posts the dialog work to the activity's handler.
	 * Helpers can call this from any thread, while the dialogs change on the thread that created
	 * the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio468824.this.removeDialog(3);
					String shoutcast = null;
					// Only the exact TrackInfo.empty() instance, or null, counts as no data; then
					// the item title stands alone and the stream section is empty.
					if (info == null || info == TrackInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle();
						// A stream song title goes under the item title after a blank line. For
						// example, "Radio" and "Song" give "Radio", an empty line, then "Song".
						if (trackInfoTitle.length() > 0) {
							trackInfoTitle = item.title + nl + nl + trackInfoTitle;
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A nonzero status is reported as online, and the listener counts and
						// bitrate follow, one per line.
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(R.string.metadata_current_listeners,
								info.currentListeners,
										info.uniqueListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_peak_listeners,
								info.peakListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_max_listeners,
								info.maxListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_bitrate,
								info.bitrate));
						shoutcast = sb.toString();
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio468824.this.showDialog(2);
					isNotLastBadStream(item.uri);
				}
			});
		}
	}

	private void showTagTrackInfo(final AudioItem item, final AudioItem tags) {
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio468824.this.removeDialog(3);
					trackInfoTitle = tags != null && tags.title != null
							&& tags.title.length() > 0 ? tags.title : item.title;
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio468824.this.showDialog(2);
				}
			});
		}
	}

	private void showToast(String msg) {
		// One Toast is reused, so quick mode changes replace its text instead of queuing several
		// toasts.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Yes and no share one listener, which tells them apart by the button value. Dismissing
		// without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * ringtoneType must be 1, 2 or 4 (ringtone, notification, alarm). Storage must be mounted, the
	 * item must not be a live stream, and a ringtone needs a phone-capable device. Only then does
	 * SetRingtoneService get the item, folder and type.
	 */
	private void setAsSound(final int trackIndex, final int ringtoneType) {
		boolean externStorageAvail = false;
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			externStorageAvail = true;
		}
		if (!externStorageAvail) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range index leaves item null and ends in an error toast instead of an
				// exception.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isPhoneCapable() == false
							&& ringtoneType == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.dev.app.hani.chakir.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.dev.app.hani.chakir.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean isNotLastBadStream(String uri) {
		// True only for a non-null URI that differs from the stored bad one. For example, with
		// nothing stored, any non-null URI gives true, and a null URI always gives false.
		boolean res = false;

		if (uri != null && !uri.equals(lastBadStreamUri)) {
			res = true;
		}
		return res;
	}

	private boolean cacheFileExists(String fileName) {
		// Short-circuits to false when the cache service is unbound or the name is null or empty;
		// otherwise it checks the file at the service's path.
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	private String getSoundTypeName(int ringtoneType) {
		// Only 1, 2 and 4 are valid; any other value throws, so every caller has to pass one of
		// them.
		int resId;
		switch (ringtoneType) {
		case 1:
			resId = R.string.ringtone;
			break;

		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void expandPlaylist() {
		// Puts a fresh playlist built from the resource path into the manager first, then asks it
		// to expand using the resource array ids. It saves to PLAYLIST_FILENAME afterwards, and
		// the result arrives as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.dev.app.sample.player.Audio468824.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio468824_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.resourcePath = "Audio468824/playlist_896953_532887_468824";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playlistMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio468824_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio468824_track_files);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio468824_track_titles);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio468824_track_descriptions);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio468824_track_types);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner shows at once, or is deferred until the menu exists.
		showRefreshAction();
	}

	private void refreshPlaylistView() {
		// Builds the adapter on first use and swaps in the current playlist afterwards. It scrolls
		// back to the row saved by savePlaylistPosition, then runs any pending autoplay.
		int index;
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio468824));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences(0) is this activity's private file, which holds the list index apart from
		// the shared mode preferences.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist
					.hasSameId(audioService.getPlaylist());
			// && binds tighter than ||, so playback starts when the service is stopped, or paused
			// on a different playlist. A track paused on this playlist is never replaced.
			if (audioService.isStopped()
					|| audioService.isPaused() && !samePlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean samePlaylist = playlist
					.hasSameId(audioService.getPlaylist());
			if (audioService.isStopped()
					|| audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	private void applyThemeColor(int themeColor) {
		// With -1, the highlight color is the contrast of the toolbar theme background. Without a
		// toolbar theme, the previous highlight color stays. The secondary color is then derived
		// from the background and the highlight.
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getContrastColor(ThemeUtils
						.getThemeBackgroundColor(this, toolbarTheme));
				highlightColor = themeColor;
			}
		} else {
			highlightColor = themeColor;
		}
		secondaryColor = highlightColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemeBackgroundColor(this, toolbarTheme),
					highlightColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking() {
		// The time view is forced visible, so a stop mid-blink does not leave it hidden.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// Shuffle on keeps the current drawable and only switches the tint to the highlight
			// color.
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = highlightColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
		// The local list is shuffled first. The service list is shuffled only if its order now
		// differs, which also covers the case where both fields hold one object. The mode is then
		// saved with a synchronous commit.
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				boolean needShuffle = true;
				if (playlist != null) {
					needShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = highlightColor;
				break;

			// The primary-color filter set here is replaced by the SRC_IN highlight filter applied
			// after the switch.
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = ThemeUtils.resolveColor(this,
						R.attr.colorPrimary);
				imageView.setColorFilter(color);
				color = highlightColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service, the local playlist, the icon and the preference all get the same mode, so
		// the next read of the saved mode agrees with playback.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void savePlaylistFile() {
		// The manager saves its current playlist, so this activity's playlist is installed there
		// before the SAVE intent starts.
		Intent intent = new Intent("com.dev.app.sample.player.Audio468824.PlaylistManager.action.SAVE",
				null, this, Audio468824_PlaylistManager.class);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio468824_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// A preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences prefs = getSharedPreferences("com.dev.app.sample.player.AudioActivity",
				0);
		return prefs;
	}

	private Playlist.PlaylistMode getSavedShuffleMode() {
		// The stored name defaults to SEQUENTIAL, and valueOf throws on a name that is not a mode.
		// The fallback through playlist, service and SEQUENTIAL is reached only when prefs is
		// null.
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Works like getSavedShuffleMode, defaulting to OFF.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void savePlaylistPosition() {
		// Stores the first fully visible row, using 0 when none is fully visible (-1). It also
		// stores the playlist's player state and current index.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private boolean isPlaylistPlaying() {
		// True whenever the service holds a playlist with this playlist's id, whatever its
		// playback state. It is false when unbound or when there is no local playlist.
		boolean res = false;

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist != null && playlist.hasSameId(servicePlaylist)) {
				res = true;
			}
		}
		return res;
	}

	private void playTrack(int trackIndex) {
		// The item is taken from the adapter, so nothing plays until the list view has an adapter.
		// Playback also needs the service reference.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playerItem = adapter != null ? adapter
				.getItem(trackIndex) : null;
		if (playerItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);
			// Clearing the cached title view makes updatePlayerControls write the new track title.
			trackTitleView = null;
			// When unbound, the same play intent is used to bind, and onServiceConnected then
			// refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
		return;
	}

	private boolean isPhoneCapable() {
		// Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so only devices without telephony are
		// refused. A missing manager counts as capable.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != 0;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service holds this playlist; otherwise
		// the play button shows.
		boolean playing = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void mergeWithService(Playlist playlist) {
		// Playlist.syncState is called first. A service list equal to the current field keeps its
		// index. A different id returns early, leaving the service untouched. Otherwise the
		// service's current index is used when it still points at the service's current item; if
		// not, the item is looked up in the new playlist, first as an item and then by URI. The
		// player state is copied and the playlist is handed to the service.
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.syncState();
				if (!serviceList.isEqualTo(this.playlist)) {
					if (!serviceList.hasSameId(playlist)) {
						return;
					}
					int currentTrackIndex = serviceList.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrackIndex = playlist.indexOf(currentTrackItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = playlist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentTrackIndex)) {
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}
				playlist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void updatePlayerControls() {
		// The seek bar is looked up again on every call, because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no view is cached or the status is empty
					// or the no_track placeholder. An error message already shown is left alone.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					String currentTime = "0:00";
					int currentPos = audioService.getCurrentPosition();
					if (currentPos != -1) {
						currentTime = TimeFormatter
								.format(currentPos);
						seekBar.setProgress(currentPos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);
					String duration = "0:00";
					int pos = audioService.getDuration();
					if (pos != -1) {
						duration = TimeFormatter
								.format(pos);
					}
					setTotalTimeText(duration);
					// Starts the one-second progress loop; progressUpdater keeps reposting itself
					// while playback lasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is attached again on each call. Only user drags seek the service,
				// and only when it holds this playlist.
				seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlaylistPlaying()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter
											.format(progress));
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitleText(String text) {
		// statusText is kept even when the view is missing, so onSaveInstanceState and later
		// comparisons still see it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();

	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && isPhoneCapable() == true) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
