/*
 * Drives AudioService through onStartCommand with Robolectric's shadow media player and records
 * each local broadcast as a short string. Every command is followed by idling the main looper, so
 * preparation and broadcasts finish before the assertions run. Each test track's title is its URI,
 * so the now-playing text shows URIs. The tests cover the play controls, repeat modes at a track's
 * end, a source that cannot be opened, and plays that first need another playlist loaded or
 * expanded by Audio468756_PlaylistManager.
 */
package com.dev.app.hani.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private AudioService service;

	/**
	 * Null media info makes the shadow player fail on that source, and a preparation delay of 0
	 * lets preparing finish as soon as the looper idles.
	 */
	@Before
	public void setUp() {
		// the host's player knows every data source but a "bad" one: each plays for one second
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://localhost/bad.mp3"))
				? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String b : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED TRACK_CHANGED ERROR".split(" ")) {
			filter.addAction("com.dev.app.hani.chakir.broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String state = intent.getStringExtra("com.dev.app.hani.chakir.extra.STATE");
				String text = intent.getStringExtra("com.dev.app.hani.chakir.extra.NOW_PLAYING_TEXT");
				// Keeps only the last segment of the action, then the STATE and NOW_PLAYING_TEXT
				// extras when present, e.g. "STATE_CHANGED Preparing".
				events.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? " " + state : "")
						+ (text != null ? " " + text : ""));
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * The URIs serve as files, titles and descriptions alike, all of type "file", so each track's
	 * title is its URI.
	 */
	private static Playlist playlist(String id, String... uris) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
		String[] types = new String[uris.length];
		java.util.Arrays.fill(types, "file");
		return expander.expand(uris, uris, uris, types).build();
	}

	/**
	 * Idling after each command runs the player callbacks and broadcasts it caused before the
	 * caller asserts.
	 */
	private void send(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playPauseStopNextAndPrevious() {
		Playlist p = playlist("A/list", "http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3");
		service.setPlaylist(p);
		send(service.getPlayAction(), 1);
		// Index 1 is the second URI; the track change and text come before the player moves from
		// Preparing to Playing.
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED http://localhost/2.mp3, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
				events.toString());
		assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, p.playerState);

		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		events.clear();
		// Index -1 resumes the paused track, so only a state change is broadcast and there is no
		// track change.
		send(service.getPlayAction(), -1);
		assertEquals("[STATE_CHANGED Playing]", events.toString());

		send(service.getNextAction(), 0);
		assertEquals("http://localhost/3.mp3", service.getCurrentItem().uri);
		// Previous from the third track goes back to index 1 and keeps playing.
		send(service.getPreviousAction(), 0);
		assertEquals(1, p.getCurrentIndex());
		assertTrue(service.isPlaying());

		send(service.getStopAction(), 0);
		assertTrue(service.isStopped());
		assertEquals("", service.getNowPlayingText());
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist p = playlist("A/list", "http://localhost/1.mp3", "http://localhost/2.mp3");
		service.setPlaylist(p);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// Each 1,100 ms idle lets the one-second track end once; with ONE_TRACK the same index
		// plays again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last track, index 1, back to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, the end of track 0 moves on to track 1, and the end of that last track
		// stops the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, p.getCurrentIndex());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
	}

	@Test
	public void aSourceThePlayerCannotOpenEndsInAnError() {
		service.setPlaylist(playlist("A/list", "http://localhost/bad.mp3"));
		send(service.getPlayAction(), 0);
		assertTrue(events.contains("ERROR"));
		assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItFirst() {
		service.setPlaylist(playlist("A/list", "http://localhost/1.mp3"));
		Intent load = Audio468756_PlaylistManager.createLoadIntent(app, "Audio468756_playlist.json");
		// The PLAY names B/list while A/list is loaded, so the service fires the load
		// PendingIntent and waits; meanwhile it shows the TITLE extra and does not play.
		service.onStartCommand(new Intent("com.dev.app.hani.chakir.audio.action.PLAY")
				.putExtra("com.dev.app.hani.chakir.extra.TRACK_INDEX", 1)
				.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_ID", "B/list")
				.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX", Audio468756_PlaylistManager.getActionPrefix())
				.putExtra("com.dev.app.hani.chakir.extra.TITLE", "Second")
				.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertEquals("Second", service.getNowPlayingText());
		assertFalse(service.isPlaying());

		// A loaded playlist with another id is ignored; only B/list ends the wait and plays its
		// track at index 1.
		AudioService.onPlaylistLoaded(playlist("C/list", "http://localhost/c.mp3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isPlaying());
		AudioService.onPlaylistLoaded(playlist("B/list", "http://localhost/b1.mp3", "http://localhost/b2.mp3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals("B/list", service.getPlaylist().id);
		assertEquals("http://localhost/b2.mp3", service.getCurrentItem().uri);
	}

	/**
	 * Asks to play Audio468756/list from the manager's file loadFile and returns the load intent
	 * the service started.
	 */
	private Intent playFromAnotherPlaylist(String loadFile) {
		Intent load = Audio468756_PlaylistManager.createLoadIntent(app, loadFile);
		service.onStartCommand(new Intent(service.getPlayAction())
				.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_ID", "Audio468756/list")
				.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_MANAGER_PREFIX", Audio468756_PlaylistManager.getActionPrefix())
				.putExtra("com.dev.app.hani.chakir.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Runs the playlist manager's work on the test thread, then idles the main looper.
	 */
	private void manager(Intent intent) {
		Robolectric.buildIntentService(Audio468756_PlaylistManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPlaylistThatCannotBeLoadedEndsTheWait() {
		service.setPlaylist(playlist("A/list", "http://localhost/1.mp3"));
		// An empty file name yields the manager's ERROR, which ends the wait, so a later load of
		// that playlist is ignored and A/list stays.
		manager(playFromAnotherPlaylist(""));
		assertTrue(events.contains("ERROR"));
		AudioService.onPlaylistLoaded(playlist("Audio468756/list", "http://localhost/b1.mp3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("A/list", service.getPlaylist().id);
	}

	@Test
	public void aPlaylistNotFoundIsPlayedOnceItsScreenExpandedIt() {
		service.setPlaylist(playlist("A/list", "http://localhost/1.mp3"));
		// Nothing plays after this load; expanded.json is the file that the expansion below saves
		// to.
		manager(playFromAnotherPlaylist("expanded.json"));
		assertFalse(service.isPlaying());

		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		base.resourcePath = "Audio468756/list";
		// The manager's current playlist must carry the resource path that the waiting play names,
		// Audio468756/list.
		Audio468756_PlaylistManager.setCurrentPlaylist(base.build());
		String extra = "com.dev.app.hani.chakir.PlaylistManager.extra.";
		manager(new Intent(Audio468756_PlaylistManager.getActionPrefix() + "action.EXPAND")
				.putExtra(extra + "FILES_RES_ID", R.array.Audio468759_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio468759_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio468759_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio468759_track_types)
				.putExtra(extra + "FILENAME", "expanded.json")
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true));
		// The service that the expansion starts next is run through the manager too, and only
		// after that does the waiting play start.
		manager(shadowOf(app).getNextStartedService());
		assertTrue(service.isPlaying());
		assertEquals("Audio468756/list", service.getPlaylist().id);
		assertEquals("Chime", service.getCurrentItem().title);
	}
}
