/*
 * Shows one audio playlist in a RecyclerView with playback controls, and drives playback through a
 * bound AudioService and caching through a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it; the
 * result returns as a local broadcast that swaps in the new list and hands it to the player.
 * onStart binds both services and registers the receivers, and onStop undoes all of it, so
 * audioService and audioCacheService are usable only between those calls and may still be null
 * inside them. Player broadcasts move the seek bar, the play and pause buttons, the title and the
 * blinking time. The context menu sets ringtones behind write-settings and storage permission
 * prompts, shares a track, shows track info through a progress dialog and background loaders, and
 * manages downloads.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio468759 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

	/**
	 * Static, so it is shared by every instance; isParentReachable asks it whether the parent can
	 * be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean alwaysRefresh = true;

    // The app name
    int appNameResId = -1;

	// The current permission request code
	private int permissionRequestCode = -1;
	// The track the current permission request is for
	private int permissionTrackIndex = -1;

	// The current playlist
	private Playlist playlist;
	// The next playlist track to play (when the service reconnects)
    private int pendingTrackIndex = -1;

    // The Audio service
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set only when cacheConnection connects, so code that needs the cache either checks it for
     * null or sends an intent to the cache service instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set to true in onStart before the bind completes, so it also means that a bind was
     * requested; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private CacheHandle cacheHandle;

    // Toast to allow quick toasty changes
    private Toast toast = null;

    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    // The colors for UI elements
    private int primaryColor = -0x20000001;
    /**
     * Both colors keep the same starting value until applyColorScheme derives them. Primary tints
     * the main controls and an active shuffle or repeat icon, and secondary tints the inactive
     * ones.
     */
    private int secondaryColor = -0x20000001;

    // Whether we bound to the service successfully
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. Together with serviceBound it keeps onStart from binding
     * twice, and it lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBinding = false;

    // List view
    protected RecyclerView recyclerView;
    /**
     * Used to scroll back to, and to save, the first visible row under the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the toolbar swatch and painted as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * When set, track 0 is played once both the player and the playlist are ready, and the flag is
     * then cleared.
     */
    private boolean startPlaybackPending;

    // Receivers for Audio service messages
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is registered in onStart only while its field is null, and is unregistered and
     * nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Start the refresh animation once the refresh action is available
    private boolean refreshInProgress;
    // Whether the refresh action is shown
    private boolean needRefreshAction;
    // Whether the playlist can be expanded
    private boolean playlistExpandable;
    // The Refresh action in the action bar
    private MenuItem refreshMenuItem;
    
    // Posts work to the UI thread
    private final Handler uiHandler = new Handler();

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
	 * Menu items
	 */
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each of these flags both adds its context menu entry and allows its action when the entry is
	 * picked.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action and pins it to the toolbar.
	 */
	private boolean shareMenuVisible = true;

	/**
	 *  Screen rotation
	 */
	private int displayRotation = -1;

    /**
	 * Track info
	 */
	// Track info retrieval task
	TrackInfoLoader trackInfoLoader;
	// Which audio item we're getting track info for
	AudioItem trackInfoItem;
	// The track info HTML, so we can tell when it will change
	volatile String lastBadStreamUri;
	// Whether we're actively showing the dialog
	boolean showingTrackInfo;
	// The track info view
	private View trackInfoView;
	// Dialog elements
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's description. It is saved in the instance state and
	 * applied again when the dialog is prepared.
	 */
	int trackInfoScrollY;

    /**
     * Lowercases the word and adds the suffix, giving audio_event.
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Builds the share text for a track. For example, title Song, artist A and year 1999 give Song
     * (A, 1999). A remote item adds a space and its URI. Without a title only the URI is used, and
     * a null item gives empty text. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String text;
    	if (item != null) {
	        text = "";
	        String title = item.title;
	        if (title != null && title.length() > 0) {
	            String artist = item.artist;
	            String album = item.album;
	            String year = item.year;
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
	            // Parentheses are added only when at least one of artist, album or year is
	            // present; a title alone stays bare.
	            if (hasArtist || hasAlbum || hasYear) {
	                text = title + " (";
	                if (hasArtist) {
	                    text += artist;
	                    // Every part after the first gets a comma and a space in front. With no
	                    // artist, album B and year 1999 the album branch gives Song (B, 1999).
	                    if (hasAlbum)
	                        text += ", " + album;

	                    if (hasYear)
	                        text += ", " + year;

	                } else if (hasAlbum) {
	                    text += album;
	                    if (hasYear)
	                        text += ", " + year;

	                } else if (hasYear) {
	                    text += year;
	                }
	                text += ")";
	            } else {
	                text = title;
	            }

	            String url = item.uri;
	            // The URI is added only for remote items, so a local track shares just its title
	            // text.
	            if (item.isRemote()) {
	                if (text.length() > 0)
	                    text += " ";

	                text += url;
	            }
	        } else {
	            // No title, just use the URL
	            String url = item.uri;
	            // With neither a title nor a URI the text stays empty, and so does the result.
	            if (url != null && url.length() > 0)
	                text = item.uri;

	        }
    	} else {
    		text = "";
    	}
        String listeningTo = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return listeningTo;
    }

	/**
	 * Runs ringtone action 1, 2 or 3 (ringtone, notification or alarm) on a playlist position once
	 * WRITE_EXTERNAL_STORAGE is held. Without the permission it stores the action and position in
	 * permissionRequestCode and permissionTrackIndex and asks for it, first with a rationale
	 * dialog if Android wants one. onRequestPermissionsResult then runs the action using those
	 * stored values.
	 */
	private void applyWithPermission(int action, int position) {
		// Saving the ringtone file needs WRITE_EXTERNAL_STORAGE
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If a rationale should be shown, ask first; otherwise request the permission directly.
			permissionRequestCode = action;
			permissionTrackIndex = position;

			// The rationale path requests with permissionRequestCode, which holds the same action
			// value. Answering No or cancelling clears both fields, so no action is left waiting.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes
							ActivityCompat.requestPermissions(Audio468759.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				// The request code is the action itself, which matches the cases in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
			}
		} else {
			// Go ahead and set the ringtone
            switch (action) {
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;

                // Any other action does nothing, but the fields below are still cleared.
                default:
                    break;
            }
			
			// Reset our permission fields
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	// Connection to Player Service
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// audioService can still be null after this, so every later block checks it before
			// use.
			ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();

            // If we're already playing and the animation is not started, start it
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // A player paused on this playlist makes the current time blink.
                AudioService.PlaybackState playerState = audioService.getPlaybackState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();

                }
            }

            // If the player already holds a non-empty list with the same id, the activity takes
            // the player's copy and gives it to the adapter, so both show the same current track.
            // Otherwise the player is given the activity's list.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // Update our playlist to match the one in the player
                    if (playlist.hasSameId(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Tell the player about the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track asked for before the bind completed, such as the AutoPlayTrack extra, is
                // played now and the request cleared. Failing that, a general start request plays
                // the first track.
                if (pendingTrackIndex >= 0) {
                    // Playback was requested before the player service was bound, so play the pending track
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
			// The icons are refreshed even without a playlist, because the modes come from the
			// stored preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
		}
	};

	// Connection to Cache Service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Names the cache file and preloads this activity's cache data before the sync task
            // reads item states.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio468759_cache.dat");

            // A new CacheSyncTask starts on every connect; onStop cancels it and drops the
            // reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio468759.this;
            cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound here means onStop will not unbind a connection that is already
            // gone.
            cacheBound = false;
            cacheHandle = null;
        }
	};

	// Cache synch
	private CacheSyncTask cacheTask;

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * whether a file exists at the path the cache service gives for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}
	
	/**
	 * Brings the cache service's record for each track in line with the files on disk, the cache
	 * setting and the player's current track, on a background thread. It then redraws the list on
	 * the UI thread if any record changed. It reads the activity's fields directly, so activity
	 * must be set before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask {

		// The activity
		Audio468759 activity;

		@Override
		protected Object doInBackground(Object[] params) {
            boolean changes = false;

            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // We have a player, so check it, too
                    boolean isPlaying = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem playerItem = isPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Go through the playlist and look for cache entries that are playing or paused, but are no longer associated with the current playlist/track.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingTrack = item.isSameItem(playerItem);

                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses the mark when its file is gone or
                                // when caching is turned off.
                                if (ci.cached) {
                                    // Drop the entry if the file is gone or caching is disabled
                                    if (!(cacheEnabled && activity.cacheFileExists(ci.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changes = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        // Get rid of it
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued downloads are queued again only when auto-download is on
                                // and the item is remote and not a live stream. A record still
                                // PLAYING or STREAMING that is not the player's current track on
                                // this playlist is set to STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isPlayingTrack)) {
                                    // No longer playing
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // For the player's current track the cache state follows the service:
                            // STREAMING while streaming, PLAYING while playing, and PAUSED while
                            // paused. Any other service state leaves the record alone and does not
                            // count as a change.
                            if (isPlaying && isPlayingTrack) {
                                // Make sure the cache state correctly reflects the state in the service
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // this is a live stream, the state is just "streaming"
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // The service is playing this track, so update the cache service, too
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // The service is paused with the current track, so update the cache as well
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changes = true;
                            }
                        }
                    }
                } else {
                    // We don't have a player (yet?), but remove any invalid cached items anyway
                    int trackCount = activity.playlist.size();
                    // With no player yet, only cached flags and finished downloads are checked;
                    // PLAYING and similar states are left as they are.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    // Drop the entry if the file is gone or caching is disabled
                                    if (cacheEnabled && activity.cacheFileExists(ci.fileName)) {
                                        // A valid cached file is left alone and does not count as
                                        // a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        // Get rid of it
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService ccs = activity.audioCacheService;
            }
			// The flag is boxed because this raw AsyncTask passes its result as an Object.
			Object result = new Boolean(changes);
			return result;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object v) {
			// Called in the UI thread
            Boolean changes = (Boolean) v;
            // Runs on the UI thread; a cancelled task or a pass with no changes skips the redraw.
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}
	}

	// Hands a new playlist to the player, keeping the current track where possible
	private void syncServicePlaylist(Playlist newList) {
		// Acts only with a bound player and a non-null list. When the player's list is not equal
		// to the activity's playlist field, the new list must share the player list's id, or
		// nothing is handed over at all.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// Not equal, see if we can track the playing item that was in the old playlist
					if (!servicePlaylist.hasSameId(newList)) {
						// We can't transition from the old to the new list, just do nothing
						return;
					}
					// The current index is worked out again when the player's list has none, or
					// when its item there is not the player's current item. The search goes first
					// by item, then by URI, so a track that moved from index 4 to 2 in the new
					// list is found at 2.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						// Not the same current track, try to find it
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newList.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newList.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// A track that is not found gives -1, which is not a valid index, so the new
					// list keeps its own current index.
					if (newList.isValidIndex(currentTrack)) {
						newList.setCurrentIndex(currentTrack);
					}
				}

				// Make sure the new playlist knows where we are
				newList.playerState = audioService.getPlaybackState();
			}
			// This is also reached when the player had no list, in which case the new list is
			// handed over unchanged.
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Handles results from the playlist manager service. A loaded or expanded list replaces the
	 * current one, keeps the stored shuffle and repeat modes and goes to the player. A failed load
	 * starts an expansion, and an error while expanding stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out before the list is swapped: the player is pointed at the new list
                // only if it had none or was already on this playlist's id, so playback of another
                // playlist is not cut off.
                boolean resetPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));
                // The modes come from the preferences, so the loaded list always carries the
                // user's current choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newList = Audio468759_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the load path saves here; an expansion asks the manager to save for it
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // If the player wasn't playing the same stuff, switch
                    if (resetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // If we're already playing and the animation is not started, start it
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getPlaybackState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();

                        }
                    }
                }
            } else if ("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A failed load falls back to expanding from the resource arrays, whose result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean resetPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newList = Audio468759_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If the player wasn't playing the same stuff, switch
                    if (resetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not a new list was available.
                stopRefreshAnimation();
            } else if ("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Save results are not used
            } else if ("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusStr = intent.getStringExtra("com.dev.app.sample.player.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
		}
	}
	
	/**
	 * Registered for the ringtone service's result and error actions; neither one changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Results are not used here
            } else if ("com.dev.app.hani.chakir.SetRingtoneService.ERROR".equals(intentAction)) {
                // Errors are not used here
            }
		}
	}
	
	/**
	 * Applies player broadcasts to the controls. Every message is dropped unless the player holds
	 * this activity's playlist, so playback of another list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dev.app.hani.chakir.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playerStateStr = intent.getStringExtra("com.dev.app.hani.chakir.extra.STATE");
                intent.getIntExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateStr);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // startBlinking stops the blinker and leaves the time visible, so a
                        // preparing track shows a steady 0:00.
                        startBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        // Show title text
                        startBlinking();

                        // The no_track text is kept, but any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear status text, or it will bleed into the other player
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    case Paused:
                        // A paused player shows the play button and makes the current time blink.
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                    default:
                        break;
                }

                // Force refresh of playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change so that their state follows the
                // player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's max, which updateControls
                    // sets from the service duration.
                    int pos = intent.getIntExtra("com.dev.app.hani.chakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }  else if ("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.dev.app.hani.chakir.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. If the player is stopped and the title shown is
                // not no_track, the new text is blanked instead.
                if (text == null || text.length() == 0) {
                    // Make sure it's something
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // The player has stopped, so the title no longer applies
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do
            } else if ("com.dev.app.hani.chakir.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.dev.app.hani.chakir.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);

            }
        }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
		// writing settings is now allowed, the stored action and track are tried again through
		// applyWithPermission, which may still ask for storage.
		if (requestCode == 50) {
            // If we're given WRITE_SETTINGS permission, try the operation again
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    applyWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // We didn't get permission, so reset these
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before Android M there is no separate grant for writing settings, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as available; only PHONE_TYPE_NONE, as on a
		// Wi-Fi-only tablet, means there is no phone.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		
		return false;
	}
	
	private void showToast(String text) {
		// One Toast is reused so that quick changes replace its text instead of queueing new
		// toasts; null or empty text is ignored.
		if (text == null || text.length() <= 0)
			return;

		if (toast == null) {
			int duration = Toast.LENGTH_SHORT;
			toast = Toast.makeText(this, "", duration);
		}
		
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument; back or a
		// touch outside calls cancelListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shared preferences for the audio player settings
	 * @return the preferences
	 */
	private SharedPreferences getAudioPreferences() {
		// Preferences under a fixed name hold the shuffle and repeat modes, unlike getPreferences,
		// which holds the list position for this activity.
		Context context = this;
		String prefsKey = "com.dev.app.sample.player.AudioActivity";
		int mode = Context.MODE_PRIVATE;
		SharedPreferences prefs = context.getSharedPreferences(prefsKey, mode);
		return prefs;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
	 * live stream, and a phone when the type is a ringtone, and toasts the first check that fails.
	 * Otherwise it gives the item, the folder and the type to SetRingtoneService, whose result
	 * goes to SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(int index, int audio_type) {
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					// See if we can set this as a ringtone
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(audio_type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneAvailable() && audio_type == RingtoneManager.TYPE_RINGTONE) {
							// Notify the user that changing the ringtone will be useless at this time
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// If we can set the ringtone, start an operation to do so
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_TYPE", audio_type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(audio_type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int audio_type) {
		// Any type other than the three RingtoneManager types used here throws.
		switch (audio_type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + audio_type);
		}
	}

	private void expandPlaylist() {
        // Puts an expander-built list into the manager's current-playlist slot, then asks the
        // manager service to expand it from the resource arrays, save it to the json file and
        // broadcast PLAYLIST_EXPANDED or ERROR. The refresh animation runs until one of those
        // arrives.
        Intent intent = new Intent("com.dev.app.sample.player.Audio468759.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio468759_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.resourcePath = "Audio468759/playlist_896953_532887_468759";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio468759_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio468759_track_files);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio468759_track_titles);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio468759_track_descriptions);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio468759_track_types);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", "Audio468759_playlist.json");
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		startRefreshAnimation();
	}

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and later only swaps its playlist, then scrolls to
        // the saved listIndex. With the player bound, a requested track or start plays only when
        // the player is stopped, or is paused on another playlist, so playback of this list is not
        // cut off.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio468759);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // See if we need to start playing anything
        if (playlist != null && audioService != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (pendingTrackIndex >= 0) {
                // Because we're refreshing, the audio service's playlist might be very different,
                // so force it to start the new one
                boolean playlistsAreEqual = playlist.hasSameId(playerPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(pendingTrackIndex);
                }
                // The request is used up even when nothing was played.
                pendingTrackIndex = -1;
            } else if (startPlaybackPending) {
                boolean playlistsAreEqual = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlaybackPending = false;
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
    	// Shuffle on keeps the drawable and tints it with the primary color; sequential resets the
    	// drawable and tints it with the secondary color.
    	ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        switch (mode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable in primary, ALL_TRACKS the plain drawable in
        // primary, and OFF the plain drawable in secondary.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
            return;

        switch (mode) {
        case ONE_TRACK:
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // The next call sets the filter again, so the color shown is primaryColor.
            repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case OFF:
        default:
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private Playlist.PlaylistMode getShuffleMode() {
        // The preference wins and defaults to SEQUENTIAL when unset, so the fallbacks run only if
        // the preferences are null. valueOf throws on an unknown stored name.
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeStr);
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

    /**
     * Sets the mode on the activity's list and on the player's list, shuffling each one when
     * shuffle is turned on. The player's list is shuffled again only when it does not already have
     * the same order as the activity's list.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String text) {
        // Set the UI
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();

        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Store the preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change before it returns, so the mode read back later is the
                // new one.
                editor.commit();
            }
        }

        // Display feedback
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Works like getShuffleMode: the stored value wins, with OFF as the default.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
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

    /**
     * Unlike shuffle, the player is told through setRepeatMode rather than by editing its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // Set the playlist and service playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Set the UI
        updateRepeatIcon(mode);

        // Store the preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display feedback
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Stores the list position and playback state in the activity preferences
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        // Saves the first fully visible row, or 0 when no row is fully visible, for example a row
        // taller than the screen; refreshPlaylistView scrolls back to it.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText mirrors the shown title so other code can compare it with no_track. The view
        // is looked up lazily and may still be null before the layout exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        // These views are found once and cached; onStop drops some of the cached views, so they
        // are looked up again after a restart.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetProgress() {
        // Sets the bar and the time label back to zero, looking up the bar if it is not cached.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, refreshInProgress records the request and onCreateOptionsMenu
        // starts the animation later; with one, the item shows a progress layout.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // Start it as soon as the menu item exists
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the player is bound and holds a list with the same id; it does not say
        // whether audio is sounding.
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
		// While the player is on another playlist the play button is always shown here.
		playing = playing && isPlayingCurrentPlaylist();
		
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadStreamUri. Null is never new.
     */
    private boolean isNotLastBadStream(String uri) {
        if (uri != null && !uri.equals(lastBadStreamUri)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blanks the six track-info fields before a helper callback fills them.
     */
    static void clearTrackInfo(Audio468759 activity) {
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = activity.trackInfoDescription = "";
    }

    /**
     * The info dialog opens at its top.
     */
    static void resetTrackInfoScroll(Audio468759 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The track-info request is over: no loader and no pending item are left.
     */
    static void finishTrackInfoLoading(Audio468759 activity) {
        activity.trackInfoLoader = null;
        activity.trackInfoItem = null;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Called from the loader callbacks, possibly off the UI thread, so the loader fields are
        // cleared at once and the dialog work is posted to uiHandler. The posted step closes the
        // progress dialog, fills the track info fields and shows the info dialog, which
        // onPrepareDialog fills in.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Close the progress dialog
                    Audio468759.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String title;
                    String shoutcast;
                    String artist = "";
                    String album = "";
                    String year = "";

                    // Non-empty info puts the song title after two line breaks, such as a station
                    // name, a blank line, then the song, and adds the status and listener block.
                    // Artist, album and year stay empty on both paths.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        title = trackInfo.getSongTitle().length() > 0 ? (item.title + newLine + newLine + trackInfo.getSongTitle()) : item.title;

                        shoutcast =
                                (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;

                    // Reset so that a new dialog opens at its top rather than at a restored
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * Marks the track as current, gives the list to the player and sends the play action with
     * TRACK_INDEX. The item comes from the adapter, so nothing happens before the adapter exists
     * or while the player is unbound. If the connection was lost it binds again with the same
     * intent, and onServiceConnected then updates the controls.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            // Tell the service that we selected this track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent selectIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            selectIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", track);
            startService(selectIntent);

            // Forces setTrackTitle to look up the title view again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(selectIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void savePlaylist() {
		// The manager takes the list from its static current-playlist slot, so the slot is set
		// before the service starts.
		Intent intent = new Intent("com.dev.app.sample.player.Audio468759.PlaylistManager.action.SAVE", null, this, Audio468759_PlaylistManager.class);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", "Audio468759_playlist.json");
		Audio468759_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void loadPlaylist(long maxAgeMilliseconds) {
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass a day, or
		// 0 when track info has to be restored.
		Intent intent = new Intent("com.dev.app.sample.player.Audio468759.PlaylistManager.action.LOAD", null, this, Audio468759_PlaylistManager.class);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", "Audio468759_playlist.json");
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

    /**
     * Brings the seek bar, the times, the title and the buttons in line with the player. With the
     * player unbound or on another list, everything resets to zero and no_track. Otherwise the
     * bar's max becomes the duration, and while playing progressUpdater is posted to run a second
     * later.
     */
    private void updateControls() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar == null)
    		return;

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Update controls
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            startBlinking();

            // Update list view
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // Update seek bar
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // Update status text
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                // The player's text replaces the title only when no title is shown or it is
                // no_track, so an error message set by a broadcast stays.
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Update progress
            int pos = audioService.getCurrentPosition();
            // A position of -1 means there is none, and 0:00 is shown.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int len = audioService.getDuration();
            setTotalTime((len != -1) ? TimeFormatter.format(len) : "0:00");

            if (audioService.isPlaying()) {
                // Each call posts a new updater, which posts itself again while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

		// Only user drags seek, and only on this playlist; the time label follows the thumb either
		// way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser || audioService == null)
					return;
				
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
				}
                setCurrentTime(TimeFormatter.format(progress));
			}
		});

        updatePlayPauseButtons(audioService.isPlaying());
    }

	/**
	 * Stops the blinker and leaves the current time visible, the opposite of the paused state's
	 * blinking.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs on the UI thread through the seek bar once a second while the player plays. It stops
	 * posting itself when playback stops, the player goes away or onStop drops the seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
				return;

            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                // SeekBar clamps -1 to its minimum, so the bar shows zero.
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
		}
	};
	
	// UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Status text
    private String statusText;
    
    @Override
    protected void onStop() {
        super.onStop();

		if (playlistExpandable && !Audio468759_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the cache task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from the services
        if (serviceBound || serviceBinding) {
            // A pending bind is unbound too, since bindService was already called for it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
    	seekBar = null;

    	stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
    	super.onStart();

    	playerMode = PodcastPreferences.getPlayerType(this);
    	if (!serviceBound && !serviceBinding) {
    		// Bind to Audio service
    		serviceBinding = true;
            Intent intent = new Intent("com.dev.app.hani.chakir.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
    		bindService(intent, playerConnection, BIND_AUTO_CREATE);
    	}
        if (!cacheBound) {
            // Marked before the callback arrives, so an onStop that comes first still unbinds.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.hani.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.hani.chakir.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.hani.chakir.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.hani.chakir.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
    	if (setRingtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.dev.app.hani.chakir.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
        		broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    		}
    	}
    	if (playlistManagerReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.dev.app.sample.player.Audio468759.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
        		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    		}
    	}

		updateControls();
    }
    
	/**
	 * Id of the progress dialog shown while track info loads; its onPrepareDialog starts the
	 * loader.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}

        switch (view.getId()) {
        case R.id.play:
            // Play resumes the list's current track, or track 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent selectIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                selectIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", track);
				selectIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
                startService(selectIntent);
                
				getEventName();
				getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.prev:
            // When the player is on this list it skips; otherwise only the activity's list cursor
            // moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            
        case R.id.indicator_shuffle:
        	// Shuffle flips between the two modes and toasts the new state.
        	Playlist.PlaylistMode shuffleMode = getShuffleMode();
        	if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
	            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
	            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
            break;
            
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat goes round OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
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
            break;
        }
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id carries the action and the item id carries the row position: group 6 is
		// track info, and groups 1 to 4 are ringtone, notification, alarm and share. The ringtone
		// entry needs a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(TRACK_INFO_ID_BASE, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(RINGTONE_ID_BASE, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(RINGTONE_ID_BASE + 1, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(RINGTONE_ID_BASE + 2, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(RINGTONE_ID_BASE + 3, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches on the group id, with the row position as the item id. Groups 1 to 3 need
		// write-settings first and then storage, and groups 11 to 19 act on playback and the
		// download cache. A known group whose flag or check fails breaks out and still returns
		// true.
		int id = item.getItemId();
		// An item id of -1 carries no position and goes to the superclass.
		if (id != -1) {
			Intent selectIntent;
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						applyWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
				break;
				
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						applyWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
				break;
				
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						applyWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
				break;
				
			case 4:
				if (shareMenuEnabled) {
			    	Intent intent = null;
					if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							String listeningTo = buildNowPlayingText(selectedItem);
							String text = listeningTo;
						    // Empty share text falls back to the listening_to string with the app
						    // name.
						    if (text.length() == 0) {
	                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
				
			case TRACK_INFO_ID_BASE:
				if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						
						// The progress dialog's onPrepareDialog reads trackInfoItem to choose and
						// start a loader.
						trackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				// Returns true even when there is no playlist or item.
				return true;
				
			case 14:
			case 15:
				// Play track
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
				
			case 16:
				// Pause and stop act only on the current track of the list the player holds.
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					// Pause current track
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					selectIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(selectIntent);
					return true;
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					// Stop current track
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					selectIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(selectIntent);
					return true;
				}
				break;
				
			case 18:
				// Sets the resume position back to 0. For the player's current track the player
				// also seeks to 0; for any other track only the cache record changes. It returns
				// true here only when an adapter exists to redraw.
				if (audioService != null && playlist != null) {
					// Reset the saved position of the track
					boolean changed = false;
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
	                        String uri = playlist.getItemUri(id);
	                        audioCacheService.setResumePosition(uri, 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
                        String uri = playlist.getItemUri(id);
                        audioCacheService.setResumePosition(uri, 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 11:
				if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						// Download the file and play it when it's ready
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.dev.app.hani.chakir.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX",
								Audio468759_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dev.app.hani.chakir.extra.TITLE", title);
						}
						Intent loadIntent = Audio468759_PlaylistManager.createLoadIntent(this, "Audio468759_playlist.json");
						playIntent.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Without a bound cache service the same request goes out as a DOWNLOAD
						// intent.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
						} else {
							Intent intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", true);
							intent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
				
			case 12:
				if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						// Only remote items that are not live streams can be downloaded; others
						// fall through.
						if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							// Download the file
							if (audioCacheService != null) {
								audioCacheService.queueDownload(selectedItem.uri);
							} else {
								Intent intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", false);
								startService(intent);
							}
							
							return true;
						}
					}
				}
				break;
				
			case 13:
				if (playlist != null) {
					// Cancelling needs the bound service; there is no intent path here.
					if (audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
							
							return true;
						}
					}
				}
				break;
				
			case 19:
				if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.dev.app.hani.chakir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	// Receiver id and menu group id bases
	private static final int RINGTONE_ID_BASE = 1;
	private static final int TRACK_INFO_ID_BASE = 6;

	/**
	 * Stores the action and the track, then offers the system write-settings screen for this
	 * package; onActivityResult with code 50 resumes the action. Answering No or cancelling clears
	 * the stored values.
	 */
	private void requestWriteSettingsPermission(final int audio_type, final int position) {
		permissionRequestCode = audio_type;
		permissionTrackIndex = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
            @Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dev.app.hani.chakir"));
					startActivityForResult(intent, 50);
					break;

				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}
	
	private void applyColorScheme(int iconColor) {
        // White means there is no swatch color: the icon color then becomes the contrast color of
        // the toolbar theme's background when a theme is set, and otherwise the primary color is
        // kept. The main controls and the times take primary; shuffle and repeat take secondary,
        // and their update methods later tint them per mode.
        if (iconColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Derive the icon color from the toolbar theme
                iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                primaryColor = iconColor;
            }
        } else {
            primaryColor = iconColor;
        }

        // Without a toolbar theme the secondary color equals the primary.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), primaryColor);
        }
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(primaryColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When kept, the share action is pinned to the toolbar with its own icon.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Get the refresh action item so we can animate it if needed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle and repeat modes
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		if (subMenu != null) {
    			Playlist.PlaylistMode shuffleMode = getShuffleMode();
    			int itemId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    	    	MenuItem shuffleItem = subMenu.findItem(itemId);
    	    	if (shuffleItem != null) {
        			shuffleItem.setChecked(true);

    	    	}
    		}
    	}
    	
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		if (subMenu != null) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
    			}
    	    	MenuItem repeatItem = subMenu.findItem(itemId);
    	    	if (repeatItem != null) {
    	    		repeatItem.setChecked(true);

    	    	}
    		}
    	}
		return super.onPrepareOptionsMenu(menu);
	}

    static final int DIALOG_TRACK_INFO = 2;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per id and then reused, so the content for each showing
		// is set in onPrepareDialog. OK or cancel on the info dialog clears showingTrackInfo.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
			AlertDialog dialog = trackInfoDialogBuilder.setCancelable(true)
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
					}).create();
			return dialog;

		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog trackInfoProgress = new ProgressDialog(this);
			trackInfoProgress.setMessage(getString(R.string.getting_track_info));
			trackInfoProgress.setIndeterminate(true);
			trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops a running loader and removes the
					// dialog, so the next request creates it again.
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return trackInfoProgress;

		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// The info dialog shows each of its five sections only when that text is non-empty, hiding
		// its header, rule and text otherwise. The progress dialog picks a loader for
		// trackInfoItem instead.
		switch (id) {
		case DIALOG_TRACK_INFO:
	        // Nothing is filled unless showTrackInfo or a restore set showingTrackInfo.
	        if (!showingTrackInfo || trackInfoView == null) {
	            return;
	        }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows track_has_no_title.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.VISIBLE);

                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.GONE);

                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);

                if (artistText != null)
                    artistText.setVisibility(View.GONE);

            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.VISIBLE);

                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.GONE);

                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);

                if (albumText != null)
                    albumText.setVisibility(View.GONE);

            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.VISIBLE);

                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.GONE);

                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);

                if (yearText != null)
                    yearText.setVisibility(View.GONE);

            }

            View statusHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View statusLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView statusInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (statusHeader != null)
                    statusHeader.setVisibility(View.VISIBLE);

                if (statusLine != null)
                    statusLine.setVisibility(View.VISIBLE);

                if (statusInfoText != null) {
                    statusInfoText.setText(trackInfoShoutcast);
                    statusInfoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (statusHeader != null)
                    statusHeader.setVisibility(View.GONE);

                if (statusLine != null)
                    statusLine.setVisibility(View.GONE);

                if (statusInfoText != null)
                    statusInfoText.setVisibility(View.GONE);

            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.VISIBLE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so that the scroll runs after layout, when the text's height is
                        // known.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.GONE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);

                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);

            }
			break;
			
		case DIALOG_TRACK_INFO_PROGRESS:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live stream info is fetched again only when the URI differs from
				// lastBadStreamUri. Otherwise empty info is shown.
				if (item.type.isLiveStream()) {
					// A live stream uses Fetcher on its URI; other items use AssetInfoLoader for
					// assets and FileInfoLoader for everything else.
					if (isNotLastBadStream(item.uri)) {
				        trackInfoItem = item;
				        Fetcher.Callback callback = new Audio468759_TrackFetchCallback(this, item);

				        Fetcher loader = new Fetcher(callback);
				        trackInfoLoader = loader;
				        loader.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					trackInfoItem = item;
					InfoCallback callback = new Audio468759_TrackMetadataCallback(this, item);
					
					if (item.isAsset()) {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							// The folder is put in front, so folder music and URI a.mp3 give
							// music/a.mp3.
							path = folder + "/" + path;
						}
						
						AssetInfoLoader loader = new AssetInfoLoader(callback);
						trackInfoLoader = loader;
						try
						{
							// If the asset cannot be opened, the loader fields are cleared and the
							// plain info task is posted instead.
							AssetFileDescriptor afd = getAssets().openFd(path);
							loader.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										new Audio468759_ShowTrackInfoTask(Audio468759.this, item).run();
									}	
								});
							}
						}
					} else {
						FileInfoLoader loader = new FileInfoLoader(callback);
						trackInfoLoader = loader;
						loader.execute(item.uri);
					}
				}
			} else {
	            // There is no pending item, for example after a restore, so close the progress
	            // dialog and say that no track info could be had.
	            if (uiHandler != null) {
	            	uiHandler.post(new Runnable()
	            	{
	        			@Override
	        			public void run()
	        			{
	        				new Audio468759_TrackInfoFailureTask(Audio468759.this).run();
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
    protected void onPause() {
    	super.onPause();
        // The list position is saved on every pause so that refreshPlaylistView can restore it.
        savePlaybackState();
		retainingInstance = false;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the pending track info item, the dialog fields and scroll offset, the refresh and
		// playlist flags and the title; onCreate reads the same keys back. The scroll offset is
		// stored only while the info dialog shows.
		super.onSaveInstanceState(outState);
		
		// Save track info
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int trackInfoScrollY = scrollView.getScrollY();
				this.trackInfoScrollY = trackInfoScrollY;
				
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save the status message
		outState.putString("StatusText", statusText);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
    	super.onRestart();

        // For an expandable list, the manager's saved status decides: EXPANDED expands again and
        // SAVED loads a file up to a day old; any other status does nothing.
        if (playlistExpandable) {
        	AdManager.onActivityRestart();

        	PlaylistStatus status = Audio468759_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
        	}
        	if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration change in progress; the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onDestroy() {
    	// Cancels any running loader and drops the pending item and the service reference, then
    	// stops the blinker before the activity goes.
    	if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
    	blinker.stop();
    	super.onDestroy();
    }
    
	/**
	 * Each tick flips the current time between visible and invisible; blinkOn holds the state to
	 * apply next.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView == null) {
	            return;
			}

			if (blinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkOn = !blinkOn;
		}
	});
	
	private boolean blinkOn = false;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the parent is reachable for the given style name.
		return parentChecker.isReachable(this, "material");

	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio468759_activity_title);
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
    protected void onUserLeaveHint() {
		
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
    	// A white primary leaves the controls' background as it is; the secondary swatch color
    	// becomes the icon color through applyColorScheme.
    	if (primary != Color.WHITE) {
    		toolbarColor = primary;
    		LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
    	}

		applyColorScheme(secondary);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls stub, wires the buttons to onClick and sets up the list, then
		// restores track info and refresh state from savedInstanceState. The playlist comes from
		// one of three places: the manager's current list while it is busy, a load of the saved
		// file, or a direct build from the resources when the list cannot be expanded.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio468759_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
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

    	ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
        	prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
        	nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
    	
    	if (appNameResId == -1) {
    		appNameResId = AppInfo.getAppNameResId(this);
    	}
    	
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Get track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Refresh flag and playlist flag
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
    	Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// AutoPlayTrack is read only on a fresh start; onServiceConnected or
			// refreshPlaylistView plays it once the player is bound.
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);

		}
		
		startPlaybackPending = false;
		
		// When the manager is not busy, the expandable check decides between loading the saved
		// file and building from the resources.
		if (!Audio468759_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio468759_track_types,
                    R.array.Audio468759_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a recent playlist file unless track info has to be restored
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The playlist can never be expanded, so build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.resourcePath = "Audio468759/playlist_896953_532887_468759";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio468759_track_files,
                        R.array.Audio468759_track_titles,
                        R.array.Audio468759_track_descriptions,
                        R.array.Audio468759_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.playlistMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
		} else {
			// On a fresh start the flags are worked out here; after a restore they came from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio468759_track_types,
						R.array.Audio468759_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Until the manager's broadcast comes, the playlist it holds is shown.
			playlist = Audio468759_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) refreshPlaylistView();
			if (Audio468759_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// The hardware volume keys change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			// The rotation is recorded once, when the activity is created.
			displayRotation = disp.getRotation();
		}

		// Initial coloring
		applyColorScheme(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();

    	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items always apply but leave handled false, so the superclass sees them too;
		// repeat items need a playlist.
		boolean handled = false;

		Playlist.PlaylistMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch(item.getItemId()) {
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
			
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.PlaylistMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
			}
			handled = true;
			break;
		
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.share:
			String service = "";
			String listeningTo = "";
			String text = "";
			
			// With a prepared player, the text is its now-playing text unless that is no_track,
			// plus the URI of a remote current item. Otherwise the activity's current item is
			// described by buildNowPlayingText.
			if (audioService != null && audioService.isPrepared()) {
				String stationName = audioService.getNowPlayingText();
				if (stationName != null && stationName.length() > 0 && !stationName.equals(getString(R.string.no_track)))
					listeningTo = getString(R.string.listening_to, stationName);

				// Share the stream URL as well, if there is one
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					// A space goes before the URI only when text comes first.
					service += (listeningTo.length() > 0) ? " " : "";
					service += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			text = listeningTo + service;
		    if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			
			handled = true;
			break;

		case R.id.goto_current_track:
        	// Only toasts no_current_track; the list does not scroll.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Unhandled items go to the superclass, whose answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		
		return true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the actions from applyWithPermission, and a grant runs that
        // action on the stored track. Both fields are cleared afterwards whatever the result.
        switch (requestCode) {
        case 1:
            // If we got the permission, just go for it
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
        	break;

        case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
        	break;

        case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
        	break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

		// Always reset the permission request code and track index
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
    }

}
