/*
 * Runs each generated *_PlaylistManager IntentService directly with the intents its screen would
 * send, then checks the local broadcasts it sends and the status and playlist it keeps in static
 * members. Each parameter pairs a screen number with the prefix its manager's actions and extras
 * use, while the manager class itself always lives in the app's package. Before each test, listen
 * registers a receiver for the manager's five broadcast actions. handle runs one intent
 * synchronously and idles the main looper so the local broadcasts reach the list. Static methods
 * are reached by reflection through call.
 */
package com.dev.app.hani.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Drives each playlist manager with the action and extra strings its screen sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> managers = new ArrayList<Object[]>();
		// Example: "759" gives actions prefix
		// "com.dev.app.sample.player.Audio468759.PlaylistManager." and extras prefix
		// "com.dev.app.sample.player.PlaylistManager.extra."; "826" uses the example prefix and
		// all others the app's own package.
		for (String screen : "756 757 759 760 822 824 825 826 827 828".split(" ")) {
			String pkg = screen.matches("759|824") ? "com.dev.app.sample.player."
					: screen.equals("826") ? "com.dev.app.example.player." : "com.dev.app.hani.chakir.";
			managers.add(new Object[]{"Audio468" + screen, pkg});
		}
		return managers;
	}

	private final Class<? extends IntentService> manager;
	private final String actions;
	private final String extras;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String screen, String pkg) throws ClassNotFoundException {
		manager = (Class<? extends IntentService>) Class.forName("com.dev.app.hani.chakir." + screen + "_PlaylistManager");
		actions = pkg + screen + ".PlaylistManager.";
		extras = pkg + "PlaylistManager.extra.";
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// An intent sent without categories still matches a filter that lists a category, so
		// managers need not add CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			filter.addAction(actions + "broadcast." + b);
		}
		// The receiver is never unregistered; each test gets a fresh application, and its list is
		// the test instance's own.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Picks the first declared method whose name and argument count match, ignoring parameter
	 * types, and invokes it as static with a null receiver. Callers cast a lone null, as in
	 * (Playlist) null, so args becomes a one-element array; a bare null would make args itself
	 * null.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method m : manager.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private void handle(Intent intent, boolean cancelFirst) {
		// A new service instance is built for every intent, so nothing but the manager's static
		// state carries from one handle to the next.
		IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent).create();
		if (cancelFirst) {
			// The CANCEL goes through onStartCommand before handleIntent, so the cancel is already
			// recorded when the intent's work begins.
			service.get().onStartCommand(new Intent(actions + "action.CANCEL"), 0, 1);
		}
		service.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent load(String file, long maxAge) {
		return new Intent(actions + "action.LOAD").putExtra(extras + "FILENAME", file)
				.putExtra(extras + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand() {
		return new Intent(actions + "action.EXPAND")
				.putExtra(extras + "FILES_RES_ID", R.array.Audio468759_track_files)
				.putExtra(extras + "TITLES_RES_ID", R.array.Audio468759_track_titles)
				.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audio468759_track_descriptions)
				.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audio468759_track_types)
				.putExtra(extras + "FILENAME", "list.json")
				.putExtra(extras + "SAVE_AFTER_EXPANDING", true);
	}

	/** The last broadcast: its action without the prefix, and its status extra if any. */
	private String last() {
		// Throws if nothing was broadcast yet, which fails the test.
		Intent b = broadcasts.get(broadcasts.size() - 1);
		String status = b.getStringExtra(extras + "STATUS");
		// Example: action prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
		// "broadcast.PLAYLIST_NOT_LOADED STALE"; with no STATUS extra only the action part is
		// returned.
		return b.getAction().substring(actions.length()) + (status != null ? " " + status : "");
	}

	@Test
	public void expandSavesAndLoadBringsThePlaylistBack() throws Exception {
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		base.resourcePath = "Audio468759/playlist_1";
		call("setCurrentPlaylist", base.build());
		handle(expand(), false);
		// Expansion reports first, and SAVE_AFTER_EXPANDING adds the save broadcast last.
		assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(actions.length()));
		assertEquals("broadcast.PLAYLIST_SAVED", last());
		assertEquals(PlaylistStatus.SAVED, call("readStatus", (ContextWrapper) app));
		// The three items come from screen 759's track arrays.
		assertEquals(3, ((Playlist) call("getCurrentPlaylist")).size());

		// Cleared so that the following load has to rebuild the playlist from the saved file.
		call("setCurrentPlaylist", (Playlist) null);
		// A one-day max age keeps the file written moments ago fresh.
		handle(load("list.json", 86400000L), false);
		assertEquals("broadcast.PLAYLIST_LOADED", last());
		assertEquals(PlaylistStatus.FRESH, call("readStatus", (ContextWrapper) app));
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertEquals("Audio468759/playlist_1", loaded.id);
		assertEquals("Live radio", loaded.getItem(2).title);

		handle(new Intent(actions + "action.SAVE").putExtra(extras + "FILENAME", "copy.json"), false);
		assertEquals("broadcast.PLAYLIST_SAVED", last());

		// After 5 ms the file is older than the 1 ms max age, so the same file is now reported
		// STALE.
		Thread.sleep(5);
		handle(load("list.json", 1), false);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
	}

	@Test
	public void failuresAreBroadcastWithTheirStatus() throws Exception {
		handle(load("missing.json", 0), false);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());

		OutputStream out = app.openFileOutput("bad.json", 0);
		out.write("{".getBytes());
		out.close();
		handle(load("bad.json", 0), false);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", last());

		// An empty file name produces the general ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		handle(load("", 0), false);
		assertEquals("broadcast.ERROR ERROR_LOADING", last());

		call("setCurrentPlaylist", (Playlist) null);
		// An EXPAND carrying no resource ids while there is no current playlist fails as
		// ERROR_EXPANDING, and a SAVE with no playlist fails as ERROR_SAVING.
		handle(new Intent(actions + "action.EXPAND"), false);
		assertEquals("broadcast.ERROR ERROR_EXPANDING", last());
		handle(new Intent(actions + "action.SAVE").putExtra(extras + "FILENAME", "x.json"), false);
		assertEquals("broadcast.ERROR ERROR_SAVING", last());
		assertEquals(PlaylistStatus.ERROR_SAVING, call("readStatus", (ContextWrapper) app));

		// A cancel received before the load starts reports CANCELLED_LOADING and leaves the
		// current playlist null.
		handle(load("missing.json", 0), true);
		assertEquals("broadcast.ERROR CANCELLED_LOADING", last());
		assertNull(call("getCurrentPlaylist"));

		// a cancel that comes before the expansion starts is the only outcome reported
		call("setCurrentPlaylist", new Playlist.PlaylistExpander(app).build());
		handle(expand(), true);
		assertEquals("broadcast.ERROR CANCELLED_EXPANDING", last());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("readStatus", (ContextWrapper) app));
	}
}
