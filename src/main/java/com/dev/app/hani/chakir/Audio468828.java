/*
 * Activity that shows one audio playlist with play controls, a seek bar, shuffle and repeat
 * toggles and per-track context actions. The list comes either from built-in resource arrays or,
 * when expandable, from Audio468828_PlaylistManager, which loads, expands and saves it and answers
 * by local broadcast to PlaylistManagerReceiver. Playback runs in a bound AudioService; the screen
 * mirrors its state through AudioServiceReceiver and acts only while the service plays this
 * screen's list. A bound AudioCacheService tracks downloads and CacheSyncTask reconciles cache
 * states, while track info is loaded on demand behind progress dialog 3 and shown in dialog 2 by
 * loader callbacks.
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
 * Implementing the adapter's listeners lets each row report taps to onTrackClick and build its own
 * menu through onCreateTrackContextMenu, while onClick serves the playback buttons.
 */
public class Audio468828 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
	// Sound types passed to SetRingtoneService
	private static final int AUDIO_TYPE_RINGTONE = 1;
	private static final int AUDIO_TYPE_NOTIFICATION = 2;
	/**
	 * getSoundTypeLabel maps exactly these three values to a label and throws for any other, so a
	 * new sound type must be added there as well.
	 */
	private static final int AUDIO_TYPE_ALARM = 4;

	// Context menu groups for the sound settings; also used as permission request codes
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	/**
	 * These double as permission request codes; onRequestPermissionsResult switches on them and
	 * passes every other code to the superclass.
	 */
	private static final int SET_ALARM = 3;

	private static boolean defaultOn = true;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last body colour received in onToolbarSwatchReady, used as the background of the controls
	 * layout.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle. It is saved as StatusText and restored in onCreate, and
	 * several checks compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected and again after onDestroy, so code that touches the service
	 * tests it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true in onStart before the bind completes, so onStart does not bind twice; onStop
	 * unbinds whenever it is true.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Download and delete actions fall back to command
	 * intents while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task starts each time the cache service connects, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	// Track info dialog contents
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set before showDialog(3) and saved as GettingTrackInfo across recreation; onCreate treats a
	 * non-null value as a load in progress.
	 */
	AudioItem gettingTrackItem; // in track info
	/**
	 * The running Fetcher, AssetInfoLoader or FileInfoLoader. Cancelling dialog 3 or destroying
	 * the screen cancels the loader through this field.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * Uri of the stream whose metadata was recorded as failing. isNotLastBadStream skips fetching it
	 * again, and it survives recreation through the instance state.
	 */
	volatile String lastBadStreamUri;

	/**
	 * True when the resource arrays describe a list the manager has to expand. It gates loading in
	 * onCreate, saving in onStop and the checks in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending; // issue an automatic play when the service connects and we have a playlist ready
	private boolean retainingInstance;
	/**
	 * Both are created in onCreate; playTrack, refreshPlaybackUi and the receivers call
	 * recyclerView.getAdapter without testing recyclerView.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Options menu controls
	private MenuItem refreshMenuItem;
	/**
	 * True while a refresh spinner is wanted but the refresh item does not exist yet. Saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshProgressRequested;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be up. It is saved as ShowingTrackInfo and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's list. It is replaced by the manager's playlist on LOADED or EXPANDED, and by
	 * the service's own copy when onServiceConnected finds the same id.
	 */
	private Playlist playlist;
	private CacheHandle cacheUpdater;
	/**
	 * Widget references are found lazily by their setters; trackTitleView and seekBar are dropped
	 * in onStop and playTrack, so they are looked up again afterwards.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate asks AppInfo for the app name id.
	 */
	int fallbackNameId = -1;
	/**
	 * -1 in both pending fields means no ringtone request is waiting for a permission answer.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colours for active and inactive controls; applyThemeColor replaces both once the theme or
	 * toolbar colours are known.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onStop; together with
	 * bindRequested it prevents a double bind.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop unbinds. It stops onStart and playTrack from binding
	 * twice.
	 */
	private boolean bindRequested = false;

	// Ringtone settings
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	// Sharing settings
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * Visibility the blinker applies on its next tick; it flips every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the thread that created it, which
	 * showTrackInfo and onPrepareDialog rely on.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Taken from the AutoPlayTrack extra on a fresh start only, and reset to -1 once
	 * onServiceConnected or refreshPlaylistView acts on it.
	 */
	private int autoPlayTrack = -1; // play this track when the service connects

	/**
	 * Runs when bindService completes, which may be after the playlist has already loaded or still
	 * before it. Both orders must end with the same state, and refreshPlaylistView does the same
	 * autoplay work for the other order.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// audioService may still be null here. Every use below checks it.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// The controls are refreshed before the lists are reconciled, so they first reflect
			// whatever the service was already doing.
			refreshPlaybackUi();
			// A paused service on this list makes the current time blink, the same as a Paused
			// state broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// A non-empty service list that does not match ours is left alone. The service
					// keeps playing its own list and this screen keeps its own.
					if (playlist.hasSameId(servicePlaylist))
					{
						// Use the service's playlist (in case the order changed)
						playlist = servicePlaylist;
						// The service is told to start at position 0 and not to autoplay; any
						// playback here comes only from the playTrack calls below.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// Update the view list
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						// The adapter is absent until refreshPlaylistView first runs; that later
						// call creates it from the playlist field, which already holds the
						// service's list.
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service playlist has nothing on it, so assign ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack wins over autoPlayPending. Both are cleared so the play request is
				// issued once. With no playlist yet they stay set until refreshPlaylistView runs.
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
			// The icons are drawn from the stored preferences, so they do not depend on what the
			// service reported.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// audioService is left as it was; only the bound flag changes, so onStart binds again
			// after the next stop.
			serviceBound = false;
		}
	};

	/**
	 * Each connection to AudioCacheService preloads the cache file and starts a new CacheSyncTask
	 * for the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio468828_cache.dat");

			// The task reads owner.playlist when it runs, so a list that arrives later is not
			// covered by this pass.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio468828.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// cacheService keeps its last reference; only the flag and cacheUpdater are reset.
			cacheBound = false;
			cacheUpdater = null;
		}
	};

	/**
	 * Each tick flips visibility, so the time text blinks while paused. stopTimeBlink makes it
	 * visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the current display; we never change the play time since we're in a paused state
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The updater reschedules itself every 1000 ms only while the service reports playing. After
	 * pause or stop it dies out and is started again by refreshPlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// After onDestroy nulls audioService, a tick still queued ends here without reposting.
			if (audioService == null)
			{
				return;
			}

			// seekBar is null after onStop, which also stops the chain because nothing is
			// reposted.
			if (seekBar != null)
			{
				int seekPosition = audioService.getCurrentPosition();
				// -1 means no position is available, for example while loading.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTimeText(seekPosition));
				}
				else
				{
					// Either the track is loading or we're in a non-playable state; the text field will be "0:00" in this case
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					// Posting through the seek bar keeps the update on the UI thread that owns the
					// view.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Example: title "Intro", artist "Band", album "Live" gives
	 * "Intro (Band, Live)". A shareable item adds a space and its uri. With no title the uri alone
	 * is used. With neither, the listening_to string gets an empty argument.
	 */
	private String describeTrack(AudioItem currentItem)
	{
		String formattedTrack = "";
		if (currentItem != null)
		{
			String title = currentItem.title;
			if (title != null && title.length() > 0)
			{
				String artistText = currentItem.artist;
				String albumText = currentItem.album;
				String yearText = currentItem.year;

				// Create a readable display name (using parentheses for the artist, album, and year, if available)
				boolean showArtist = artistText != null && artistText.length() > 0;
				boolean showAlbum = albumText != null && albumText.length() > 0;
				boolean showYear = yearText != null && yearText.length() > 0;
				// Example: artist empty, album "Live", year "1999" gives "Intro (Live, 1999)";
				// only year "1999" gives "Intro (1999)".
				if (showArtist || showAlbum || showYear)
				{
					formattedTrack = title + " (";
					if (showArtist)
					{
						formattedTrack += artistText;
						if (showAlbum)
						{
							formattedTrack += ", " + albumText;
						}
						if (showYear)
						{
							formattedTrack += ", " + yearText;
						}
					}
					else if (showAlbum)
					{
						formattedTrack += albumText;
						if (showYear)
						{
							formattedTrack += ", " + yearText;
						}
					}
					else if (showYear)
					{
						formattedTrack += yearText;
					}
					formattedTrack += ")";
				}
				else
				{
					formattedTrack = title;
				}

				// If the playlist item is URL sharable, share that
				if (currentItem.isRemote())
				{
					if (formattedTrack.length() > 0)
					{
						formattedTrack += " ";
					}
					formattedTrack += currentItem.uri;
				}
			}
			else
			{
				// With no title, the uri is used alone, without parentheses and without the remote
				// check.
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0)
				{
					formattedTrack = currentItem.uri;
				}
			}
		}

		// An empty text returns "" rather than a formatted string, so callers can substitute the
		// app name.
		return formattedTrack.length() > 0 ? getString(R.string.listening_to, formattedTrack) : "";
	}

	/**
	 * The pending fields are stored first because the rationale dialog and
	 * onRequestPermissionsResult read them after this method returns. The request code is the
	 * SET_* value (1 to 3), which onRequestPermissionsResult switches on.
	 */
	private void requestStorageAndApply(final int requestType, final int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// Without the storage permission, either a rationale dialog or the system request is
		// shown, and the action then runs from onRequestPermissionsResult instead of here.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; after the user sees it, request the permission
				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									// pendingRequestType is read at click time rather than the
									// captured requestType; both hold the same value unless
									// another request replaced it meanwhile.
									ActivityCompat.requestPermissions(Audio468828.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
									return;
								}

							// Any button other than positive, including neutral, drops the pending
							// request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
									// Nothing to do, just cancel the transaction
									pendingRequestType = -1;
									pendingTrackIndex = -1;
								}
								return;
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}

				};
				// Cancelling the dialog with back or an outside touch clears the pending request
				// the same way as the No button.
				showConfirmDialog(getString(R.string.file_save_permission_request), yesListener, cancelListener);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			return;
		}

		// The permission is already held: the action runs now and the pending request is cleared.
		switch (requestType)
		{
			case SET_RINGTONE:
			{
				startRingtoneAction(trackIndex, AUDIO_TYPE_RINGTONE);
			}
			break;

			case SET_NOTIFICATION:
			{
				startRingtoneAction(trackIndex, AUDIO_TYPE_NOTIFICATION);
			}
			break;

			case SET_ALARM:
			{
				startRingtoneAction(trackIndex, AUDIO_TYPE_ALARM);
			}
			break;

			default:
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver. NOT_LOADED then triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent playlistIntent = new Intent("com.dev.app.hani.chakir.Audio468828.PlaylistManager.action.LOAD", null, this, Audio468828_PlaylistManager.class);
		playlistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468828_playlist.json");
		// onCreate passes 86400000 (one day) normally and 0 while track info is showing or
		// loading; onRestart passes one day after a save.
		playlistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	// Fills the track info dialog fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, TrackInfo trackInfo)
	{
		String shoutcastInfo;
		// The instance returned by TrackInfo.empty() is compared by reference and means "no
		// metadata". It takes the else branch.
		if (trackInfo != null && trackInfo != TrackInfo.empty())
		{
			// Example: item title "Radio" and song title "Hit" give "Radio", a blank line, then
			// "Hit"; an empty song title leaves "Radio" alone.
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
				? item.title + newLine + newLine + trackInfo.getSongTitle()
				: item.title;
			// One line each for online or offline status, current and unique listeners, peak
			// listeners, max listeners and bitrate.
			shoutcastInfo = new StringBuilder()
				.append(getString(trackInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newLine)
				.append(getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newLine)
				.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(newLine)
				.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newLine)
				.append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		// Only stream data fills the shoutcast field; artist, album and year are always cleared on
		// this path.
		trackInfoShoutcast = shoutcastInfo;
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
		trackInfoLoader = null;
		gettingTrackItem = null;
	}

	/**
	 * Loader callbacks may arrive on any thread. The dialog work is posted to the handler, which
	 * belongs to the thread that created the activity. The loader fields are cleared first so
	 * cancelling dialog 3 no longer cancels a finished loader.
	 */
	void showTrackInfo(final AudioItem metadataItem, final TrackInfo trackInfo)
	{
		trackInfoLoader = null;
		gettingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dialog 3 (the loading progress) is removed before dialog 2 (track info) is
					// shown, so both are never up together.
					removeDialog(3);
					// fillTrackInfo runs inside the posted task, so the fields change on the UI
					// thread just before onPrepareDialog reads them for dialog 2.
					fillTrackInfo(metadataItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadStream(metadataItem.uri);
				}
			});
		}
	}

	/**
	 * Primary colour marks shuffle as on and secondary as off. SHUFFLE keeps the drawable already
	 * set and only recolours it.
	 */
	void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The client list is reshuffled every time shuffle is turned on. The service list is
	 * reshuffled separately only when it is not compatible with the client list. The mode is
	 * stored under PLAYLIST_MODE, which getShuffleMode parses with valueOf, so the stored text
	 * must stay an enum name.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message)
	{
		Playlist clientPlaylist = playlist;
		if (clientPlaylist != null)
		{
			clientPlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				clientPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				// A service list already in the same order as the client list is left unshuffled
				// so both stay in step; with no client list the service list is always reshuffled.
				if (clientPlaylist != null ? !servicePlaylist.hasSameOrder(clientPlaylist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
	 * and differ only by colour.
	 */
	void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service, the local list and the REPEAT_MODE preference. The preference
	 * is what getRepeatMode and the menu read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so onPrepareOptionsMenu and the next tap read the
				// new mode at once.
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Yes and No share one listener, which tells them apart by its which argument; back or an
	 * outside touch calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * the list it plays is this screen's playlist. Otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Set either the play or pause button visible, as indicated by the service's playing flag
		final boolean showPlay = isPlaying && isPlayingCurrentPlaylist();
		// showPlay being true hides play and shows pause, so pause appears only while the service
		// is playing this screen's list.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPlay)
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
			if (showPlay)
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
	 * False when the cache service is not bound or the path is null or empty.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	/**
	 * False for a null uri and for the uri stored in lastBadStreamUri. A stream whose metadata fetch is
	 * recorded there is not fetched again.
	 */
	private boolean isNotLastBadStream(String uri)
	{
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	/**
	 * Callers pass service positions and durations, and filter out -1 before calling.
	 */
	private static String formatTimeText(int ms)
	{
		return TimeFormatter.format(ms);
	}

	/**
	 * Request code 50 is checked in onActivityResult. On return there the pending request
	 * continues into requestStorageAndApply if writing settings is now allowed.
	 */
	private void promptWriteSettings(final int requestType, final int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens the write-settings screen for this app only.
							intent.setData(Uri.parse("package:com.dev.app.hani.chakir"));
							startActivityForResult(intent, 50);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						{
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
						break;
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}

		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), yesListener, cancelListener);
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.syncState();
				// playlist is compared here. Both callers assign it to newPlaylist first, so this
				// asks whether the service already holds that object.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// The service is playing some other list. It keeps that list and nothing is
					// handed over.
					if (!servicePlaylist.hasSameId(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise that item is looked up in the new list, first as an
					// object, then by uri.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							// Example: the service plays item X, which sits at index 2 in the new
							// list, so index 2 becomes the new list's current index.
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's selection
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied even when the lists are the same object, so the
				// adapter shows the service's state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Set the audio service playlist (so new playlist IDs get updated to the service)
			audioService.setPlaylist(newPlaylist);

			// Start from the beginning
			audioService.startPosition = 0;
		}
	}

	/**
	 * A single Toast is reused. A new message replaces the one on screen instead of queueing
	 * behind it.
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
	 * -1 asks for a colour derived from the toolbar theme. If that theme reference resolves to 0,
	 * primaryColor keeps its previous value. secondaryColor is the theme blended with
	 * primaryColor, or primaryColor itself when there is no theme.
	 */
	protected void applyThemeColor(int primary)
	{
		if (primary == -1)
		{
			// Use the contrast color of the toolbar theme
			final int primaryId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (primaryId != 0)
			{
				// The contrast colour of the toolbar background keeps the controls readable
				// against it.
				primary = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, primaryId));
				primaryColor = primary;
			}
		}
		else
		{
			primaryColor = primary;
		}
		secondaryColor = primaryColor;
		final int secondaryId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (secondaryId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, secondaryId), primaryColor);
		}

		// Play, pause, prev, next, title and both time texts use primaryColor; the shuffle and
		// repeat indicators use secondaryColor until their update methods recolour them.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textTitle = (TextView) findViewById(R.id.track_title);
		if (textTitle != null)
		{
			textTitle.setTextColor(primaryColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item not live,
	 * telephony present for ringtones. Only then is SetRingtoneService started with the item, the
	 * folder and the 1/2/4 sound type.
	 */
	private void startRingtoneAction(int trackIndex, int audioType)
	{
		final int actionId = trackIndex;

		// Make sure there is external storage present before we try setting the ringtone
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// Grab the current item
				final AudioItem currentItem = playlist.isValidIndex(actionId)
					? playlist.getItem(actionId)
					: null;

				// An index outside the list gives null above and leads to the could-not-get-item
				// toast.
				if (currentItem != null)
				{
					if (currentItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(audioType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && audioType == AUDIO_TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start the service to set the ringtone
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_ITEM", currentItem);
						setRingtoneIntent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_TYPE", audioType);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					// Notify the user that we couldn't find the selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Notify the user that there is no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(audioType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and kept; a missing view makes the call do nothing.
	 */
	private void setTotalTime(String currentTimeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(currentTimeText);
		}
	}

	/**
	 * The index is set on the playlist before the adapter lookup. recyclerView must already exist;
	 * onCreate sets it. When not bound, the service is bound and the UI refresh waits for
	 * onServiceConnected.
	 */
	public void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		// With no adapter item at this index, or no bound service, nothing is sent; the index set
		// on the playlist above still stays.
		if (item != null && audioService != null)
		{
			// Set the audio service playlist & start track
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// PLAYER_TYPE is not set here, unlike the play button and autoplay intents, which send
			// 0.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null; // refresh from the service
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Update the play/pause button to indicate we're currently playing
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String currentTimeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the AUDIO_TYPE_* values 1, 2 and 4 are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int audioType)
	{
		int contentId;
		switch (audioType)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + audioType);
			case AUDIO_TYPE_ALARM:
				contentId = R.string.alarm_sound;
				break;
			case AUDIO_TYPE_RINGTONE:
				contentId = R.string.ringtone;
				break;
			case AUDIO_TYPE_NOTIFICATION:
				contentId = R.string.notification_sound;
				break;
		}
		return getString(contentId);
	}

	/**
	 * statusText is kept even when the view is missing. It is saved with the instance state and
	 * compared against no_track elsewhere.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * setCurrentPlaylist must come before startService, because the manager expands the playlist
	 * registered there. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast with
	 * ERROR_EXPANDING, and both stop the refresh animation.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.dev.app.hani.chakir.Audio468828.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio468828_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same resource path and arrays are used by onCreate when it builds a non-expandable
		// list directly.
		expander.resourcePath = "Audio468828/playlist_896953_532887_468828";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// The current shuffle and repeat preferences are carried into the expanded list.
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The expander's result is registered on the manager class itself, not on this activity
		// instance.
		Audio468828_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468828_track_files);
		playlistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468828_track_titles);
		playlistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468828_track_descriptions);
		playlistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468828_track_types);
		playlistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468828_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the result to the same json file that
		// loadPlaylist reads.
		playlistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// Put the app in the expanding mode
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and given the new playlist after that. The list scrolls back to
	 * the listIndex saved by savePlaybackPosition. Autoplay fires only if the service is
	 * buffering, or is paused on a different list. The autoplay requests are cleared afterwards
	 * either way.
	 */
	void refreshPlaylistView()
	{
		// Only consider it if the list view exists
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The adapter gets this screen as context, click listener and context listener, plus
			// the row layout for this screen.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio468828));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll back to the last saved list position
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// getPreferences(0) is private to this activity, separate from getAudioPreferences.
			int oldVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(oldVisibleIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// isSamePlaylist compares ids, so a service list with this id counts as the same
				// list even when it is another object.
				boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
				// && binds tighter than ||, so play starts when the service is stopped, or when it
				// is paused on another list; playing or buffering this list leaves it alone.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is cleared even when the service was busy, so a later
				// refresh does not try it again.
				autoPlayTrack = -1;
			}
			else
			{
				// Check whether we need to autoPlay the whole list
				if (!autoPlayPending)
				{
					return;
				}
				boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(0);
				}
			}
			// Reached only when there was something to autoplay; the pending flag is cleared
			// whether or not playback started.
			autoPlayPending = false;
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE; the list position and player state go to
	 * getPreferences(0) instead.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.dev.app.hani.chakir.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF, so the fallbacks below are reached only when prefs is null.
	 * A stored name not in the enum makes valueOf throw IllegalArgumentException.
	 */
	Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatString);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(modeString);
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
	 * stored as 0. All keys go through one commit.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topVisibleIndex == -1)
			{
				topVisibleIndex = 0;
			}

			// Store the view index and player state in the preferences
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null)
				{
					prefEditor.putInt("listIndex", topVisibleIndex);
					if (playlist != null)
					{
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * The ids decide, so this is true even when the service holds a different Playlist object with
	 * this list's id.
	 */
	boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Below API 23 apps need no runtime grant to write system settings, so this is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE (for example a
	 * wifi-only tablet) counts as not having it.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;
		TelephonyManager service = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (service != null)
		{
			hasPhoneService = service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhoneService;
	}

	/**
	 * With the refresh item present, the request is handled here and refreshProgressRequested is
	 * cleared. Without it the flag stays true, and onCreateOptionsMenu acts on it once
	 * R.id.refresh exists.
	 */
	private void startRefreshAnimation()
	{
		boolean toggleOn = refreshMenuItem == null;
		if (!toggleOn)
		{
			// The item's action view becomes the refresh_progress layout, replacing its icon until
			// stopRefreshAnimation clears it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			toggleOn = false;
		}

		// If R.id.refresh isn't in the options menu yet, remember to start when it is created
		refreshProgressRequested = toggleOn;
	}

	/**
	 * Puts the seek bar and current time back to zero; the total time is left as it was.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Also drops any request still waiting for the menu, so a later onCreateOptionsMenu does not
	 * restart the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshProgressRequested = false;
	}

	/**
	 * seekBar is looked up again every time because onStop drops the reference. If the service is
	 * not playing this screen's list, every control is reset to the idle state.
	 */
	private void refreshPlaybackUi()
	{
		// Set up the playback info panel for the current item being played
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				// Reset the seek bar, current/total times and play/pause buttons
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				// The bar accepts drags only while the service plays this list.
				seekBar.setEnabled(true);
				// Without a track the bar is enabled but left at 0.
				if (audioService.isPrepared())
				{
					// The bar's range is the track duration, so progress values are positions in
					// the same units.
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view is cached, no
					// status is set or the no_track text shows; otherwise broadcasts keep the
					// title current.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTimeText;
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTimeText = formatTimeText(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTime(currentTimeText);

					int duration = audioService.getDuration();
					String durationText = "0:00";
					// A duration of -1 shows 0:00.
					if (duration != -1)
					{
						durationText = formatTimeText(duration);
					}
					setTotalTime(durationText);

					// Start progress updates while playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
						{
							// Dragging seeks only when the service plays this list. The time text
							// follows the thumb in both cases.
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}

								// Issue a progress change so the text field updates
								setCurrentTime(formatTimeText(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar bar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar bar)
						{
						}

					});

				// Set either the play or pause button visible, as indicated by the service's playing flag
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager saves the playlist registered with setCurrentPlaylist, so that call must come
	 * before startService.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.dev.app.hani.chakir.Audio468828.PlaylistManager.action.SAVE", null, this, Audio468828_PlaylistManager.class);
		playlistIntent.putExtra("com.dev.app.hani.chakir.PlaylistManager.extra.FILENAME", "Audio468828_playlist.json");
		Audio468828_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void startTimeBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopTimeBlink()
	{
		// The blinker is stopped only once the time view has been found, and the view is then left
		// visible.
		if (blinker != null && currentTimeView != null)
		{
			// Stop the blinker from continuing to run
			blinker.stop();

			// Ensure that the current time is visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both icons follow the stored preferences rather than the playlist fields.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onTrackClick(int trackIndex)
	{
		// Negative indices, such as a row with no position, are ignored.
		if (trackIndex < 0)
		{
			return;
		}
		// The row index goes straight to playTrack, which also makes it the list's current index.
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id carries the track index and the group id the action. onContextItemSelected reads
	 * both back. Groups 1 to 3 line up with SET_RINGTONE, SET_NOTIFICATION and SET_ALARM.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info and is added only when the item exists.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with telephony, matching the check in
			// startRingtoneAction.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio468828_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * resultCode is ignored. The settings screen does not report a grant, so canWriteSettings is
	 * checked directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both pending values must still be set; a request dropped by a dialog cancel is
				// not resumed.
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					requestStorageAndApply(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				// Without the permission the request is dropped with no message.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v)
	{
		if (v == null)
			return;

		final int actionId = v.getId();

		if (actionId == R.id.play)
		{
			// With no service bound, tapping play does nothing.
			if (audioService != null)
			{
				// Set the audio service playlist
				audioService.setPlaylist(playlist);

				// Start from the beginning
				audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, index 0 is sent. PLAYER_TYPE 0 matches the value used when
				// binding in onStart.
				playIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);

				// Request that the service initiate playback
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (actionId == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause and stop go to the service even when it plays another list, unlike prev
				// and next.
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (actionId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (actionId == R.id.prev)
		{
			// When the service plays another list, prev and next only move this list's selection
			// locally and redraw the rows.
			boolean isPlayingCurrent = isPlayingCurrentPlaylist();
			if (isPlayingCurrent)
			{
				// When the service plays this list, its own previous and next logic chooses the
				// track.
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				// Go backwards and update the screen manually
				playlist.previous();
				// Rows are redrawn so they reflect the new current index; nothing starts playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (actionId == R.id.next)
		{
			boolean isPlayingCurrent = isPlayingCurrentPlaylist();
			if (isPlayingCurrent)
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				// Go forwards and update the screen manually
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (actionId == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
			Playlist.PlaylistMode playlistMode = getShuffleMode();
			if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (actionId == R.id.indicator_repeat)
		{
			// Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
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

	/**
	 * The item id is the track index. Groups handled here return true. An id of -1 or an unknown
	 * group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int actionId = item.getItemId();
		boolean callSuper = true;

		if (actionId != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1: // Ringtone
				{
					if (ringtoneEnabled)
					{
						// Write-settings access is sought first and storage second.
						// promptWriteSettings resumes through onActivityResult, which then calls
						// requestStorageAndApply.
						if (canWriteSettings())
						{
							requestStorageAndApply(SET_RINGTONE, actionId);
						}
						else
						{
							promptWriteSettings(SET_RINGTONE, actionId);
						}
					}
					callSuper = false;
				}
				break;

				case 2: // Notification
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndApply(SET_NOTIFICATION, actionId);
						}
						else
						{
							promptWriteSettings(SET_NOTIFICATION, actionId);
						}
					}
					callSuper = false;
				}
				break;

				case 3: // Alarm
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndApply(SET_ALARM, actionId);
						}
						else
						{
							promptWriteSettings(SET_ALARM, actionId);
						}
					}
					callSuper = false;
				}
				break;

				case 4: // Share
				{
					if (shareEnabled)
					{
						// Get the current item and share things for that item
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(actionId);
							if (currentItem != null)
							{
								// Format the song title and build the share message
								String shareMessage = describeTrack(currentItem);

								// Falls back to the app name through fallbackNameId, which
								// onCreate sets.
								if (shareMessage.length() == 0)
								{
									shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
								}

								// Share
								Intent txtIntent = new Intent(Intent.ACTION_SEND);
								// ACTION_SEND with text/plain lets the user choose any app that
								// accepts shared text.
								txtIntent.setType("text/plain");
								txtIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
								startActivity(txtIntent);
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
					callSuper = false;
				}
				break;

				case 6: // Track info
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(actionId);
						if (currentItem != null)
						{
							currentItem.type.isLiveStream();
							// The item is stored before showDialog(3), because onPrepareDialog
							// case 3 reads gettingTrackItem to start the load.
							gettingTrackItem = currentItem;
							showDialog(3);
						}
					}
					callSuper = false;
				}
				break;

				case 11: // Download and play
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(actionId);
						// Only remote files that are not live streams can be downloaded.
						if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from IdGenerator. Two
							// PendingIntents for the same service with equal request codes and
							// equal intents apart from extras are the same PendingIntent. Sharing
							// a code would let one download's autoplay extras (track index,
							// playlist id, title) overwrite another's.
							int requestId = IdGenerator.nextId();

							// Intent that plays the file once it is downloaded successfully
							Playlist autoPlayPlaylist = playlist;
							String autoPlayTitle = currentItem.title;
							// The play intent targets AudioService directly and carries the track
							// index, player type 0, playlist id, manager prefix and, when present,
							// the title.
							Intent autoPlayIntent = new Intent("com.dev.app.hani.chakir.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", actionId);
							autoPlayIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
							if (autoPlayPlaylist != null)
							{
								autoPlayIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_ID", autoPlayPlaylist.id);
							}
							autoPlayIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX", Audio468828_PlaylistManager.getActionPrefix());
							if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
							{
								autoPlayIntent.putExtra("com.dev.app.hani.chakir.extra.TITLE", autoPlayTitle);
							}

							// Attach an intent that loads the playlist (if needed) before playback starts
							Intent loadIntent = Audio468828_PlaylistManager.createLoadIntent(this, "Audio468828_playlist.json");
							// The load intent rides inside the autoplay intent. When the download
							// finishes later, the service can reload the playlist file even if
							// this activity and its playlist are gone.
							autoPlayIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent pI = PendingIntent.getService(this, requestId, autoPlayIntent, 0);

							if (pI != null)
							{
								// With the cache service bound it is called directly. Otherwise
								// the same download is requested through a command intent.
								if (cacheService != null)
								{
									cacheService.download(currentItem.uri, false, true, pI);
								}
								else
								{
									// Start the download service with the autoplay flag set
									Intent downloadIntent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", currentItem.uri);
									downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT", pI);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								// Notify the user that the file could not be downloaded/auto-played
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					callSuper = false;
				}
				break;

				case 12: // Download
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(actionId);
						if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								// A plain download is queued without any autoplay intent.
								cacheService.queueDownload(currentItem.uri);
							}
							else
							{
								// Start the download service without autoplay
								Intent downloadIntent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", currentItem.uri);
								downloadIntent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					callSuper = false;
				}
				break;

				case 13: // Cancel download
				{
					// Cancelling needs the bound cache service; there is no command-intent
					// fallback as there is for download and delete.
					if (playlist != null && cacheService != null)
					{
						AudioItem currentItem = playlist.getItem(actionId);
						if (currentItem != null)
						{
							cacheService.cancelDownload(currentItem.uri);
						}
					}
					callSuper = false;
				}
				break;

				case 14:
				case 15:
				{
					// Groups 14 and 15 both play the row's track.
					playTrack(actionId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					callSuper = false;
				}
					break;

				case 16: // Pause
				{
					// Pause and stop act only on the row that is the service's current track in
					// this list; other rows do nothing.
					if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					callSuper = false;
				}
				break;

				case 17: // Stop
				{
					if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					callSuper = false;
				}
				break;

				case 18: // Rewind to the start
				{
					boolean allStopped = false;
					// Rewinding needs both the service and a list, even for rows that are only
					// reset in the cache.
					if (audioService != null && playlist != null)
					{
						// Seeks to 0 only if this row is the service's current track. The saved
						// progress for the uri is reset in both cases. The list redraws only if
						// something was reset.
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setResumePosition(playlist.getItemUri(actionId), 0);
							}
							allStopped = true;
						}
						else if (cacheService != null)
						{
							cacheService.setResumePosition(playlist.getItemUri(actionId), 0);
							allStopped = true;
						}
						if (allStopped)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					callSuper = false;
				}
				break;

				case 19: // Delete from cache
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(actionId);
						if (currentItem != null)
						{
							if (cacheService != null)
							{
								// Delete goes to the service directly when bound, otherwise
								// through a DELETE command intent.
								cacheService.deleteFromCache(currentItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", currentItem.uri);
								startService(deleteIntent);
							}
						}
					}
					callSuper = false;
				}
				break;

				default:
					break;
			}
		}

		if (callSuper)
			return super.onContextItemSelected(item);

		// Handled groups return true even when their enabled flag was off, so nothing else handles
		// those items.
		return true;
	}

	/**
	 * recyclerView and layoutManager must be set before any refreshPlaylistView call below. Saved
	 * state is restored before the playlist load, because it decides the load's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the broadcast manager for our service behavior signals
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio468828_activity_title);

		// Inflate the music controls and bind the buttons
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				// Inflation failed; hide the view
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields for updatePlayPauseButtons; the other buttons are only
		// wired to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameId == -1)
		{
			fallbackNameId = AppInfo.getAppNameResId(this);
		}

		boolean downloadingTrackInfo;
		if (savedInstanceState != null)
		{
			// downloadingTrackInfo starts as the saved showing flag and also becomes true when a
			// load was in progress at save time.
			downloadingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = downloadingTrackInfo;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
			{
				downloadingTrackInfo = true;
			}

			// Recover the track info dialog text
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Recover the old scroll location
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// The refresh request and menu flags are restored, so the menu and spinner return as
			// they were.
			refreshProgressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			downloadingTrackInfo = false;
		}

		// Check whether we were asked to autoplay a track
		Intent intent = getIntent();
		// The intent is read only on a fresh start, so a recreate does not repeat the autoplay.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only autoPlayTrack from the intent drives autoplay from here. The whole-list request
		// starts off.
		autoPlayPending = false;

		// If the manager is already loading, no second request is sent. The pending result reaches
		// PlaylistManagerReceiver by broadcast.
		if (!Audio468828_PlaylistManager.isLoadingOrExpanding(this))
		{
			// isExpandable inspects the track types and files arrays to decide whether the manager
			// must build the list.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio468828_track_types, R.array.Audio468828_track_files);
			if (playlistExpandable)
			{
				// needRefreshAction true makes onCreateOptionsMenu keep the refresh item.
				needRefreshAction = true;

				// Load the saved playlist if it is less than a day old; no age limit while track info is shown
				long expireTimeMilliSecs = 86400000L; // 1 day
				if (showingTrackInfo || downloadingTrackInfo)
				{
					expireTimeMilliSecs = 0L;
				}
				loadPlaylist(expireTimeMilliSecs);
			}
			else
			{
				// Use the resources playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.resourcePath = "Audio468828/playlist_896953_532887_468828";
				expander = expander.withResources(this, R.array.Audio468828_track_files, R.array.Audio468828_track_titles, R.array.Audio468828_track_descriptions, R.array.Audio468828_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// A non-expandable list is built here at once, so no manager broadcast is awaited.
				playlist = expander.build();

				// Display the new playlist
				refreshPlaylistView();
			}
		}
		else
		{
			// After a recreate these flags were restored from the bundle, so they are computed
			// only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio468828_track_types, R.array.Audio468828_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Until the manager's broadcast comes, the playlist it holds is shown.
			playlist = Audio468828_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) refreshPlaylistView();

			// Just redisplay; the receiver will handle the result by a broadcast
			if (Audio468828_PlaylistManager.isExpanding(this))
			{
				// An expansion still running keeps the spinner going until PLAYLIST_EXPANDED or an
				// ERROR with ERROR_EXPANDING arrives.
				startRefreshAnimation();
			}
		}

		// We control the volume stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded into contentAdLayout here and again in onDelayedAdLoad.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Cache the rotation state for the display
		final Display theWindow = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (theWindow != null)
		{
			displayRotation = theWindow.getRotation();
		}

		// -1 asks applyThemeColor for theme-derived colours until onToolbarSwatchReady supplies
		// real ones.
		applyThemeColor(-1);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown while track info loads.
	 * Both are prepared in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				{
					// The view is kept in trackInfoView so onPrepareDialog can fill the same rows
					// each time the dialog is shown.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

					// removeDialog(2) is never called in this class, so the dialog is built once
					// and later shows only run onPrepareDialog.
					dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								// Clearing the flag on close keeps onSaveInstanceState from
								// reopening the dialog after a recreate.
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								// Cancelling with back or an outside touch clears the flag the
								// same way as OK.
								showingTrackInfo = false;
							}

						})
						.create();
				}
				break;

			case 3:
				{
					// Progress dialog while the track info is loaded
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Back or an outside touch cancels the progress dialog and runs this listener.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								// Cancel has an effect only while a loader is running. Once the
								// loader has delivered, showTrackInfo has already cleared
								// trackInfoLoader.
								if (trackInfoLoader != null)
								{
									// Cancel the track info loader
									trackInfoLoader.cancel(true);
									trackInfoLoader = null;
									gettingTrackItem = null;
									// removeDialog discards the dialog, so the next showDialog(3)
									// creates it anew.
									removeDialog(3);
								}
							}

						});
					dialog = progressDialog;
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInActionBar the share item is always shown in the bar with its icon; otherwise
		// it is removed from the menu.
		if (shareInActionBar)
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

		// The refresh item exists only for expandable playlists. A refresh requested before the
		// menu existed starts here.
		if (needRefreshAction)
		{
			// The item is fetched again each time the menu is built, because a new menu has new
			// item objects.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressRequested)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The loader is cancelled so its callback cannot show dialogs on a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackItem = null;
		// With audioService null, any progressUpdater tick still queued returns at once.
		audioService = null;
		// The blinker is stopped so no tick touches the time view after destruction.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean callSuper = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// goto_current_track only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				callSuper = false;
				break;

			case R.id.refresh:
				{
					// Save the list position, then expand the playlist again from its source
					savePlaybackPosition();
					// expandPlaylist registers a fresh playlist with the manager and starts the
					// spinner.
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					callSuper = false;
				}
				break;

			case R.id.repeat_mode_all:
				// Repeat choices need a playlist; without one the item falls through to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					callSuper = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					callSuper = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					callSuper = false;
				}
				break;

			case R.id.share:
				{
					String shareMessage = "";

					// The service's current title is preferred unless it is the no_track text.
					// Otherwise the playlist's current item is described. An empty result falls
					// back to the app name.
					if (audioService != null && audioService.isPrepared())
					{
						String shareName = audioService.getNowPlayingText();
						if (shareName != null && shareName.length() > 0 && !shareName.equals(getString(R.string.no_track)))
						{
							shareMessage = getString(R.string.listening_to, shareName);
						}

						// Add the URL of a shareable item
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote())
						{
							if (shareMessage.length() > 0)
							{
								shareMessage += " ";
							}
							shareMessage += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// describeTrack is used only when the service has nothing prepared and the
						// list has a current index.
						shareMessage = describeTrack(playlist.getCurrentItem());
					}

					// Make sure we have a valid message
					if (shareMessage.length() == 0)
					{
						shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
					}

					// Share
					Intent txtIntent = new Intent(Intent.ACTION_SEND);
					txtIntent.setType("text/plain");
					txtIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					startActivity(txtIntent);
				}
				callSuper = false;
				break;

			case R.id.shuffle_mode_off:
				// The shuffle choices leave callSuper true, so super.onOptionsItemSelected also
				// sees them.
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop from the menu is sent whether or not the service plays this list.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				callSuper = false;
				break;

			default:
				break;
		}

		if (callSuper)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * The list position is saved on every pause, so refreshPlaylistView can scroll back to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Case 2 fills the track info rows and hides any row whose text is null or empty. Case 3
	 * starts the loader each time the progress dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				{
					// Track info dialog
					if (showingTrackInfo && trackInfoView != null)
					{
						// The rows are filled from the activity's fields, so they show whatever a
						// loader callback last set or onCreate restored.
						TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null)
						{
							String detailedTitle = trackInfoTitle;
							if (detailedTitle == null || detailedTitle.length() <= 0)
							{
								detailedTitle = getString(R.string.track_has_no_title);
							}
							titleTextView.setText(detailedTitle);
						}

						// Show/hide the artist info line
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Artist, album, year, shoutcast and description follow one pattern:
						// heading, divider line and text are shown together or hidden together.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if (artistTextView != null)
							{
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
								artistHeading.setVisibility(View.GONE);
							if (artistLine != null)
								artistLine.setVisibility(View.GONE);
							if (artistTextView != null)
								artistTextView.setVisibility(View.GONE);
						}

						// Show/hide the album info line
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if (albumTextView != null)
							{
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
								albumHeading.setVisibility(View.GONE);
							if (albumLine != null)
								albumLine.setVisibility(View.GONE);
							if (albumTextView != null)
								albumTextView.setVisibility(View.GONE);
						}

						// Show/hide the year info line
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if (yearTextView != null)
							{
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
								yearHeading.setVisibility(View.GONE);
							if (yearLine != null)
								yearLine.setVisibility(View.GONE);
							if (yearTextView != null)
								yearTextView.setVisibility(View.GONE);
						}

						// Show/hide the shoutcast info line
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastTextView != null)
							{
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);
							if (shoutcastTextView != null)
								shoutcastTextView.setVisibility(View.GONE);
						}

						// Show/hide the description line
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionTextView != null)
							{
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								// Restore the saved scroll position
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// The scroll is posted so it runs after the dialog is laid
									// out. Scrolling before layout would have no effect.
									scrollView.post(new Runnable()
									{

										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}

									});
								}
								return;
							}
						}
						else
						{
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if (descriptionTextView != null)
								descriptionTextView.setVisibility(View.GONE);
						}

						// Without a description the saved scroll position is not restored.
						return;
					}
				}
				break;

			case 3:
				{
					// Start loading the track info
					final AudioItem item = gettingTrackItem;
					if (item != null)
					{
						// Live items fetch stream metadata, unless this uri is recorded as the
						// last failed fetch. In that case the dialog shows at once with empty
						// info.
						if (item.type.isLiveStream())
						{
							// Load the stream metadata unless the last attempt for this URL failed
							if (isNotLastBadStream(item.uri))
							{
								gettingTrackItem = item;
								Fetcher.Callback callback = new Audio468828_TrackFetchCallback(this, item);
								Fetcher fetcher = new Fetcher(callback);
								// Storing the fetcher lets the dialog's cancel listener and
								// onDestroy cancel it.
								trackInfoLoader = fetcher;
								fetcher.execute(new String[]{ item.uri });
								return;
							}
							// TrackInfo.empty() makes fillTrackInfo take its no-metadata branch,
							// so only the item's title and description appear.
							showTrackInfo(item, TrackInfo.empty());
							return;
						}

						// gettingTrackItem stays set during the load, so onSaveInstanceState can
						// save it.
						gettingTrackItem = item;
						InfoCallback callback = new Audio468828_TrackMetadataCallback(this, item);
						// Assets are opened as a file descriptor for the loader; other files are
						// loaded by their uri.
						if (item.isAsset())
						{
							AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
							trackInfoLoader = assetLoader;
							try
							{
								String assetName = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A
								// null or empty folder gives "a.mp3".
								String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
								// openFd throws IOException when the asset cannot be opened, which
								// leads to the catch below.
								assetLoader.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
								return;
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// Cancel getting track info
								trackInfoLoader = null;
								// Clearing these stops dialog 3's cancel listener from acting on a
								// loader that never ran.
								gettingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												// After a failed asset open the dialog still
												// appears, with the item's title and description
												// only.
												new Audio468828_ShowTrackInfoTask(Audio468828.this, item).run();
											}

										});
								}
								return;
							}
						}
						// Items that are neither live streams nor assets go to FileInfoLoader with
						// their uri.
						FileInfoLoader fileLoader = new FileInfoLoader(callback);
						trackInfoLoader = fileLoader;
						fileLoader.execute(new String[]{ item.uri });
						return;
					}
					// Nothing to load: the progress dialog is closed from a posted task, not from
					// inside onPrepareDialog.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								new Audio468828_TrackInfoFailureTask(Audio468828.this).run();
							}

						});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// The check marks follow the stored preferences each time the menu is shown.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF, and any value not listed, checks repeat_mode_off.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the SET_* values passed from requestStorageAndApply. An empty
	 * grantResults means the request was interrupted, and nothing is done. The pending request is
	 * cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingTrackIndex is read here rather than passed in, so it must survive
					// until this callback; the lines below then clear it.
					startRingtoneAction(pendingTrackIndex, AUDIO_TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneAction(pendingTrackIndex, AUDIO_TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneAction(pendingTrackIndex, AUDIO_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * EXPANDED means the manager finished an expansion while this screen was stopped, so the list
	 * is expanded again. SAVED reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Non-expandable lists are built from resources, so nothing is reloaded on restart.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio468828_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// A saved file is read back with the one-day limit.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * retainingInstance is set during a configuration change and cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the ones read in onCreate, including the spelling "LastBad7Html". Scroll
	 * position is saved only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A null item is not stored, so onCreate reads null and treats no load as running.
		if (gettingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		// lastBadStreamUri is always saved, null included.
		outState.putString("LastBad7Html", lastBadStreamUri);

		// Save the track info dialog state if one is showing
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll offset is taken from the view, so a recreated dialog reopens
				// where the user left it.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// The dialog text is saved even when no dialog is showing.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saving these lets onCreate rebuild the menu state without computing isExpandable again
		// while the manager is busy.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressRequested);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * bindRequested blocks a second bind between bindService and onServiceConnected. Each receiver
	 * is registered here only when null, and onStop unregisters and nulls it, keeping
	 * registrations paired.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service (starting it if needed)
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.dev.app.hani.chakir.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 0 here matches the value sent by the play button.
			intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The flag is set before the bind completes; onServiceConnected sets it again.
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive the audio service state messages
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.dev.app.hani.chakir.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.dev.app.hani.chakir.broadcast.ERROR");
			// Only the listed actions reach this receiver, and LocalBroadcastManager keeps them
			// inside the app's process.
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		// Receive the ringtone service messages
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.dev.app.hani.chakir.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		// Receive the playlist manager messages
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Update the track text and button states to match the current state of the service
		refreshPlaybackUi();
	}

	/**
	 * No second save is started while one is running. Unbinding resets bindRequested so onStart
	 * binds again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist itself
		if (playlistExpandable && !Audio468828_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Stop the cache task
		if (cacheTask != null)
		{
			// Cancelling sets the task's cancelled flag, which its loops check before every item.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || bindRequested)
		{
			// unbindService is called even when a bind was only requested and had not connected
			// yet.
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These widget references will be refreshed on start
		trackTitleView = null;
		// With seekBar null, the progressUpdater chain also stops on its next tick.
		seekBar = null;

		// The spinner is dropped; onRestart asks again if the manager finished an expansion
		// meanwhile.
		stopRefreshAnimation();
	}

	/**
	 * A body colour of -1 leaves the controls background unchanged. A headerColor of -1 makes
	 * applyThemeColor derive the colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bodyTextColor, int headerColor)
	{
		if (bodyTextColor != -1)
		{
			toolbarColor = bodyTextColor;
			// The stub's id was not passed on at inflation, so this lookup finds the controls only
			// if the music_controls layout's root carries this id.
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(headerColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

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
	 * Handles results of the load, expand, save and error requests sent to
	 * Audio468828_PlaylistManager. It is registered in onStart and unregistered in onStop, so
	 * results that arrive while stopped are missed. onStart/onRestart issue fresh requests to make
	 * up for that.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check whether the service playlist matches the current playlist
				boolean startPlayback = false;
				// startPlayback is decided against the old playlist, before it is replaced below.
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no list, or with the old list's id, is handed the new list
					// further down.
					if (servicePlaylist == null || servicePlaylist.hasSameId(playlist))
					{
						startPlayback = true;
					}
				}

				// Repeat and shuffle modes come from the preferences, not from the loaded file.
				// The user's last choice therefore overrides whatever the saved playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio468828_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					// This needs playlist already set to newPlaylist. syncServicePlaylist compares
					// the service list with the playlist field.
					syncServicePlaylist(playlist);

					// refreshPlaylistView also runs any pending autoplay for the new list.
					refreshPlaylistView();
					updateModeIcons();

					// Save the playlist in its full form
					savePlaylist();

					// startPlayback can only be true when audioService was non-null at the check
					// above.
					if (startPlayback)
					{
						// Set the audio service playlist
						audioService.setPlaylist(playlist);

						// Start from the beginning
						audioService.startPosition = 0;
					}

					// The controls are refreshed last, so they compare the service against the new
					// list.
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist, or one too old for the max age, the list is rebuilt from
				// its sources.
				expandPlaylist();
			}
			else if ("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check whether the service playlist matches the current playlist
				boolean startPlayback = false;
				// Unlike PLAYLIST_LOADED, an expanded list is not saved from here; the manager was
				// asked through SAVE_AFTER_EXPANDING to do it.
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.hasSameId(playlist))
					{
						startPlayback = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio468828_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					if (startPlayback)
					{
						audioService.setPlaylist(playlist);

						// Start from the beginning
						audioService.startPosition = 0;
					}
				}

				// Stop the refresh animation
				stopRefreshAnimation();
			}
			else if ("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dev.app.hani.chakir.Audio468828.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS carries a PlaylistStatus name.
				String statusString = intent.getStringExtra("com.dev.app.hani.chakir.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name this enum does not
					// define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
						}
						break;

						// Loading and saving errors leave the screen as it is.
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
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
	 * Every broadcast is ignored while the service plays a different list, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.dev.app.hani.chakir.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dev.app.hani.chakir.extra.STATE");
				int audioType = intent.getIntExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Preparing counts as playing for the buttons, so pause shows while the
						// track loads.
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					break;

					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// Stopped blanks a real title but leaves the no_track text in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;

					case Playing:
					{
						// Playing runs a full refresh, which also restarts the progressUpdater
						// chain.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
					}
					break;

					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
					}
					break;

					default:
						break;
				}

				// Refresh the list of items to show the current item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions are applied only while the seek bar reference exists, from
				// refreshPlaybackUi until onStop drops it.
				if (seekBar != null)
				{
					// A missing position reads as 0.
					int seekPosition = intent.getIntExtra("com.dev.app.hani.chakir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTimeText(seekPosition));
				}
			}
			else if ("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dev.app.hani.chakir.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any real title is blanked unless the
				// status already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED".equals(action))
			{
				// NOW_PLAYING_TEXT_CHANGED takes care of the title
			}
			else if ("com.dev.app.hani.chakir.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dev.app.hani.chakir.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// The error text replaces the title until the next title update.
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	// Brings the cache states of the playlist items up to date with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Set right after construction in cacheConnection, before execute; doInBackground reads
		 * the activity's fields through it from the background thread.
		 */
		Audio468828 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			Playlist pl = owner.playlist;
			if (pl != null && owner.cacheService != null)
			{
				// Both policy flags are read once per run.
				boolean downloadAllowed = CachePolicy.isCacheEnabled();
				boolean queueingAllowed = CachePolicy.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean isCurrentPlaylist = owner.playlist.hasSameId(owner.audioService.getPlaylist());
					// isSameTrack is only acted on together with isCurrentPlaylist below, so the
					// item used for other lists never marks a row as playing.
					AudioItem serviceItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked before each item, so onStop's cancel ends the walk
					// early.
					for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isSameTrack = item.isSameItem(serviceItem);
							// Items the cache service has not loaded skip the cache checks but can
							// still get a playing state below.
							if (owner.cacheService.isLoaded(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// Pinned items are unpinned when downloads are not allowed or the
								// file is gone. DOWNLOADED items are pinned if the file exists,
								// else reset to NONE.
								if (cacheItem.cached)
								{
									// If the file has been deleted remove it from the cache
									if (!(downloadAllowed && owner.isCachedFileAvailable(cacheItem.path)))
									{
										owner.cacheService.setCached(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (downloadAllowed && owner.isCachedFileAvailable(cacheItem.path))
									{
										owner.cacheService.setCached(uri, true);
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState openState = cacheItem.state;
								// A QUEUED item is handed back to queueDownload only when
								// auto-download is allowed.
								if (queueingAllowed && openState == CacheItem.CacheState.QUEUED)
								{
									// Start the queued download
									if (item.isRemote() && !item.type.isLiveStream())
									{
										owner.cacheService.queueDownload(item.uri);
									}
								}
								else if ((openState == CacheItem.CacheState.PLAYING || openState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameTrack))
								{
									// A row left as PLAYING or STREAMING that is no longer the
									// service's track in this list becomes STOPPED.
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// Update the playing state of the track the service has loaded
							if (isCurrentPlaylist && isSameTrack)
							{
								// Streaming versus local playback decides between STREAMING and
								// PLAYING for the current row.
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the cached and downloaded checks run; playing
					// states are not touched.
					for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.cacheService.isLoaded(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// If the file has been deleted remove it from the cache
									if (!(downloadAllowed && owner.isCachedFileAvailable(cacheItem.path)))
									{
										owner.cacheService.setCached(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (downloadAllowed && owner.isCachedFileAvailable(cacheItem.path))
									{
										owner.cacheService.setCached(uri, true);
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}

			// The Boolean tells onPostExecute whether any row changed.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// The list is redrawn on the UI thread only when something changed and the task was
			// not cancelled.
			if (!isCancelled() && updated && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
