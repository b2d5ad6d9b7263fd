/*
 * Runs each of the ten playlist screens as a user would under Robolectric. setUp makes a new Host,
 * launches the home screen, taps the screen's row and drains, so every test begins with the screen
 * open and its manager and services already run. The helpers click views, menu entries and context
 * items and then drain, so effects on AudioService, AudioCacheService, toasts and dialogs can be
 * asserted at once; await is used where work runs on the server's or the downloader's threads. The
 * tests rely on each screen's data listing tracks titled Chime, Song and Live radio, and, for
 * expandable screens, the feed's Episode 2.
 */
package com.dev.app.hani.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.provider.Settings;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each playlist screen run as a user runs it, opened from the home screen, on its own data. The
 * tracks' server is a loopback server of the test's own, at the port the arrays name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][]{{"Audio468756"}, {"Audio468828"}, {"Audio468757"}, {"Audio468827"}, {"Audio468826"}, {"Audio468825"}, {"Audio468824"}, {"Audio468822"}, {"Audio468760"}, {"Audio468759"}});
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced for every test, so no server, service or started screen carries over from one test
	 * to the next.
	 */
	private Host host;
	private AudioService audio;
	private AudioCacheService cache;
	/**
	 * Reassigned by open, by restart and by tests that start the screen again.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity activity;

	public ScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		host = new Host();
		audio = host.audio;
		cache = host.cache;
		open();
	}

	@After
	public void tearDown() {
		// Stopping the Host frees its fixed port so the next test's Host can bind it.
		host.stop();
	}

	/** The screen's row on the home screen. */
	private int position(HomeActivity home) {
		ListView list = Host.list(home);
		// Example: screen "Audio468756" looks up the string resource "Audio468756_activity_title";
		// the home list's items are compared to it as plain strings.
		String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName()));
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title + " not on the home screen");
	}

	/** Opens the screen from the home screen and lets its manager and services do their work. */
	private void open() throws Exception {
		HomeActivity home = host.launch();
		controller = host.open(home, position(home));
		activity = controller.get();
	}

	private void drain() throws Exception {
		host.drain();
	}

	private void await(BooleanSupplier condition) throws Exception {
		host.await(condition);
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) list().getAdapter();
	}

	/**
	 * Exact match on title; the AssertionError makes this double as a check that a title is
	 * listed.
	 */
	private int indexOf(String title) {
		for (int i = 0; i < adapter().getItemCount(); i++) {
			if (adapter().getItem(i).title.equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	private void tap(int id) throws Exception {
		activity.findViewById(id).performClick();
		drain();
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		drain();
	}

	/**
	 * The menu item's id carries the row position and its group id selects the action: tests use 1
	 * for ringtone, 2 and 3 for notification and alarm, 4 for share and 6 for track info.
	 */
	private void context(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		drain();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theListShowsThePlaylist() {
		RecyclerView list = list();
		// The list must be measured and laid out before findViewHolderForAdapterPosition returns a
		// holder; a 2000-pixel height fits the first rows.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		assertTrue(adapter().getItemCount() >= 3);
		TextView firstRow = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title);
		assertEquals(adapter().getItem(0).title, firstRow.getText().toString());
	}

	@Test
	public void aTappedRowPlays() throws Exception {
		int song = indexOf("Song");
		list().measure(0, 0);
		list().layout(0, 0, 1000, 2000);
		list().findViewHolderForAdapterPosition(song).itemView.performClick();
		drain();
		assertTrue(audio.isPlaying());
		assertEquals("Song", audio.getCurrentItem().title);
		assertTrue(text(R.id.track_title).contains("Song"));
	}
	private void play(String title) throws Exception {
		int row = indexOf(title);
		list().measure(0, 0);
		// A 4000-pixel height lays out rows further down the list as well.
		list().layout(0, 0, 1000, 4000);
		list().findViewHolderForAdapterPosition(row).itemView.performClick();
		drain();
	}

	private void restart() throws Exception {
		controller.pause().stop().destroy();
		// Clearing handled means that after the reopen it holds only the intents of the new start,
		// which the refresh test inspects.
		host.handled.clear();
		open();
	}

	@Test
	public void theControlsDriveThePlayer() throws Exception {
		play("Chime");
		assertTrue(audio.isPlaying());
		tap(R.id.pause);
		assertTrue(audio.isPaused());
		tap(R.id.play);
		assertTrue(audio.isPlaying());
		tap(R.id.next);
		assertEquals(adapter().getItem(indexOf("Chime") + 1).title, audio.getCurrentItem().title);
		tap(R.id.prev);
		assertEquals("Chime", audio.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// A user seek to 2000 ms, then one second of main-looper time, after which the position is
		// at least 2000 and the elapsed label reads 0:02 or 0:03 against the 5000 ms total.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		assertTrue(audio.getCurrentPosition() >= 2000);
		assertTrue(text(R.id.time_current), text(R.id.time_current).matches("0:0[23]"));
		assertEquals("0:05", text(R.id.time_total));

		tap(R.id.stop);
		assertTrue(audio.isStopped());
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
		// Each indicator tap reports its new mode in a toast.
		tap(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		restart();
		play("Chime");
		// The modes set before the restart are still those of the shared AudioService once a track
		// plays.
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
	}

	@Test
	public void upReturnsToTheHomeScreen() throws Exception {
		menu(android.R.id.home);
		// Up starts HomeActivity and finishes the playlist screen.
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void goToTheCurrentTrack() throws Exception {
		// Right after opening nothing is playing, so the screen only toasts.
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromTheMenuAndFromARow() throws Exception {
		play("Song");
		menu(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertTrue(shared.toString(), String.valueOf(shared.getExtras()).contains("Song"));
		context(4, indexOf("Chime"));
		shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Chime"));
	}

	/** Asks for a row's track info and returns what the info dialog shows past the title. */
	private String trackInfo(String title) throws Exception {
		// Waits until the dialog shows this row's title, since a stream's info is fetched from the
		// server's /7.html page on another thread.
		context(6, indexOf(title));
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
					&& ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(title);
		});
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Example: a title text of "Live radio Now on air" gives "Now on air", to which the
		// shoutcast text is appended; assets and files give "".
		String stream = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().substring(title.length()).trim()
				+ ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// the host prepares a managed dialog only when it creates it, so the next one is made anew
		activity.removeDialog(2);
		drain();
		return stream;
	}

	@Test
	public void trackInfoOfAnAssetAFileAndAStream() throws Exception {
		assertEquals("", trackInfo("Chime"));
		assertEquals("", trackInfo("Song"));
		String live = trackInfo("Live radio");
		assertTrue(live, live.startsWith("Now on air") && live.contains(app.getString(R.string.metadata_status_online)));
	}

	@Test
	public void aStreamWhosePageCannotBeReadIsNotAskedAgain() throws Exception {
		// A page without a status line yields no info, and the following call stays empty even
		// though the page is readable again.
		host.sevenHtml = "<html><body>no status here</body></html>";
		assertEquals("", trackInfo("Live radio"));
		host.sevenHtml = "5,1,10,100,4,128,Now on air";
		assertEquals("", trackInfo("Live radio"));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarm() throws Exception {
		// Storage is granted but writing settings is refused at first, so confirming the dialog
		// sends the user to the settings screen for a result.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		context(1, indexOf("Chime"));
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drain();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The permission is allowed before the result comes back, so the screen can finish setting
		// the ringtone.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		drain();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		// Once permission is granted, notification and alarm are set without a dialog.
		context(2, indexOf("Chime"));
		context(3, indexOf("Chime"));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Long-presses a row and returns the titles of the context menu that it shows. */
	private List<String> longPress(int position) throws Exception {
		list().measure(0, 0);
		list().layout(0, 0, 1000, 4000);
		assertTrue(list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
		// The long press shows the context menu as a dialog whose list adapter holds the
		// MenuItems.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
		}
		return titles;
	}

	/** Chooses an entry of a row's context menu. */
	private void choose(int position, int entry) throws Exception {
		String title = app.getString(entry);
		List<String> titles = longPress(position);
		assertTrue(titles.toString(), titles.contains(title));
		// The entry is clicked at the position its title has in that list, so entries hidden in
		// this state make the assertion above fail first.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(titles.indexOf(title));
		drain();
	}

	@Test
	public void theCacheActions() throws Exception {
		int song = indexOf("Song");
		String uri = adapter().getItem(song).uri;
		// Download-and-play fetches the file over the loopback server and then plays it from the
		// cache, not as a stream.
		choose(song, R.string.audio_context_menu_download_and_play);
		await(() -> audio.isPlaying());
		assertEquals("Song", audio.getCurrentItem().title);
		assertFalse(audio.isStreaming());
		File file = new File(cache.getPath(uri));
		assertTrue(file.exists());
		choose(song, R.string.audio_context_menu_pause);
		assertTrue(audio.isPaused());
		choose(song, R.string.audio_context_menu_reset_play_position);
		assertEquals(0, cache.getItem(uri).position);
		choose(song, R.string.audio_context_menu_stop);
		assertTrue(audio.isStopped());
		// Once stopped, the row offers no pause entry.
		assertFalse(longPress(song).contains(app.getString(R.string.audio_context_menu_pause)));
		choose(song, R.string.audio_context_menu_delete_from_cache);
		await(() -> !file.exists());
		// A plain download fills the cache but leaves the player stopped.
		choose(song, R.string.audio_context_menu_download);
		await(() -> cache.isInCache(uri));
		assertTrue(audio.isStopped());
		choose(song, R.string.audio_context_menu_delete_from_cache);
		await(() -> !file.exists());

		// With slow sending, a download lasts about 2 s, long enough to see DOWNLOADING and cancel
		// it.
		host.slow = true;
		choose(song, R.string.audio_context_menu_download);
		await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		// A download in progress is not offered again.
		assertFalse(longPress(song).contains(app.getString(R.string.audio_context_menu_download)));
		choose(song, R.string.audio_context_menu_cancel_download);
		await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isInCache(uri));

		// A live stream offers track info but never a download.
		List<String> live = longPress(indexOf("Live radio"));
		assertFalse(live.toString(), live.contains(app.getString(R.string.audio_context_menu_download)));
		assertTrue(live.toString(), live.contains(app.getString(R.string.audio_context_menu_track_info)));
	}

	private boolean expandable() {
		// getIdentifier returns 0 when an array is absent.
		return Playlist.isExpandable(app, app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()),
				app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
	}

	@Test
	public void refreshExpandsAndSavesAndTheNextStartLoadsTheSavedCopy() throws Exception {
		if (!expandable()) {
			// Screens whose track types have nothing to expand have no refresh item.
			assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
			return;
		}
		indexOf("Episode 2");
		File saved = app.getFileStreamPath(screen + "_playlist.json");
		// Deleted first, so its existence after the refresh proves that the refresh saved it.
		saved.delete();
		menu(R.id.refresh);
		assertTrue(saved.exists());
		restart();
		// After the restart the saved copy is loaded and nothing is expanded again.
		assertTrue(host.handled.toString(), host.handled.stream().anyMatch(a -> a.endsWith("action.LOAD")));
		assertFalse(host.handled.toString(), host.handled.stream().anyMatch(a -> a.endsWith("action.EXPAND")));
		indexOf("Episode 2");
	}

	@Test
	public void beforeTheManagerHasRunThereIsNoPlaylistUnlessItIsBuiltAtOnce() throws Exception {
		HomeActivity home = host.launch();
		// The screen is started without draining, so its manager has not run yet.
		shadowOf(Host.list(home)).performItemClick(position(home));
		Intent start = shadowOf(home).getNextStartedActivity();
		activity = host.start(activity.getClass().asSubclass(AndromoActivity.class), start).get();
		// An expandable screen has no playlist until its manager runs, so next only toasts; any
		// other builds its list from the arrays at once, with Chime first.
		if (expandable()) {
			activity.findViewById(R.id.next).performClick();
			assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		} else {
			assertEquals("Chime", adapter().getItem(0).title);
		}
	}

	@Test
	public void aRotationKeepsThePlaylistThePlayerAndTheTrackInfoRequest() throws Exception {
		controller.pause().stop().destroy();
		controller = host.start(activity.getClass().asSubclass(AndromoActivity.class),
				new Intent(app, activity.getClass()).putExtra("AutoPlayTrack", 0));
		activity = controller.get();
		await(() -> audio.isPlaying());
		tap(R.id.pause);
		RoboMenuItem info = new RoboMenuItem(indexOf("Chime"));
		info.setGroupId(6);
		// The track-info request is made and left pending across the recreate.
		activity.onContextItemSelected(info);
		controller.recreate();
		activity = controller.get();
		// Android shows again the track-info dialog that was up; the test host leaves that to the test
		activity.showDialog(3);
		drain();
		// The pause made before the rotation holds, and the list is still filled.
		assertTrue(audio.isPaused());
		indexOf("Chime");
	}

	@Test
	public void theErrorPathsTheScreenChecks() throws Exception {
		// Row 99 does not exist, so sharing it only shows an error toast.
		context(4, 99);
		assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A live stream cannot be set as a ringtone, and the toast names the ringtone target.
		context(1, indexOf("Live radio"));
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		// Pointing the row at a missing file still lets track info open, but with nothing past the
		// title.
		adapter().getItem(indexOf("Chime")).uri = "missing.wav";
		assertEquals("", trackInfo("Chime"));
	}
}
