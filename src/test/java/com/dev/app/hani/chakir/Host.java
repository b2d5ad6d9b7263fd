package com.dev.app.hani.chakir;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run of the app under Robolectric: the loopback server of the tracks the
 * arrays name, the app's services, and running what the app starts, as a phone would.
 */
class Host {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created once in the constructor and shared with the tests, so whatever state these services
	 * hold lasts across every drain of one test.
	 */
	final AudioService audio;
	final AudioCacheService cache;
	/** What the stream's server reports on its /7.html page. */
	volatile String sevenHtml = "5,1,10,100,4,128,Now on air";
	/** Files are sent slowly, so that a download can be cancelled. */
	volatile boolean slow;
	/** The actions of the intents the host ran. */
	final List<String> handled = new ArrayList<String>();
	/**
	 * Bound to a fixed port, so a second Host created before stop would fail to bind and throw an
	 * IOException from the constructor.
	 */
	private final HttpServer server;
	/** The screens the host started, closed when it stops. */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	/**
	 * Built on the first FileDownloader intent that drain sees, then reused for later ones; it
	 * stays null until then, which is why stop checks it.
	 */
	private ServiceController<FileDownloader> downloader;
	private final ServiceController<AudioService> audioController;
	private final ServiceController<AudioCacheService> cacheController;

	Host() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		// A cached pool serves requests on separate threads, so a slow download does not hold up a
		// feed or status request made meanwhile.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			// Paths are matched by suffix, so any directory prefix works: …/7.html returns
			// sevenHtml, …/feed.xml a two-item feed, and any other path 20000 bytes typed as WAV
			// audio.
			if (path.endsWith("/7.html")) {
				body = sevenHtml.getBytes("UTF-8");
			} else if (path.endsWith("feed.xml")) {
				String base = "http://localhost:8765" + path.substring(0, path.lastIndexOf('/') + 1);
				body = ("<rss><channel><item><title>Episode 1</title><enclosure url=\"" + base + "episode1.wav\"/></item>"
						+ "<item><title>Episode 2</title><enclosure url=\"" + base + "episode2.wav\"/></item></channel></rss>").getBytes("UTF-8");
			} else {
				exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
				body = new byte[20000];
			}
			// The full length is declared before the body is written, so a client that disconnects
			// early makes a later write fail inside the loop below.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			try {
				// Sends 1000 bytes per write and flushes each chunk; with slow set, a 20000-byte
				// body takes 20 × 100 ms, about 2 s, which leaves time for a cancel.
				for (int sent = 0; sent < body.length; sent += 1000) {
					out.write(body, sent, Math.min(1000, body.length - sent));
					out.flush();
					if (slow) {
						Thread.sleep(100);
					}
				}
			} catch (Exception e) {
				// the download was cancelled
			}
			// Reached both after a full send and after a failed write, so the exchange is always
			// closed.
			exchange.close();
		});
		server.start();
		// Every MediaPlayer source reports a 5000 ms duration and no preparation delay, which is
		// why screens show a total time of 0:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// create() runs only onCreate; these services receive their later commands solely through
		// drain calling onStartCommand.
		audioController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		audio = audioController.get();
		cache = cacheController.get();
		// Binding by component returns a binder built on these very instances, so activities and
		// tests observe the same service objects.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
	}

	/**
	 * The server stops with no delay, and screens a test has already destroyed itself are skipped
	 * so they are not torn down twice.
	 */
	void stop() {
		server.stop(0);
		for (ActivityController<?> screen : started) {
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		audioController.destroy();
		cacheController.destroy();
		if (downloader != null) {
			downloader.destroy();
		}
	}

	/** Starts an activity as the host starts one for an intent. */
	<T extends android.app.Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume before the controller is
		// recorded for stop.
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		started.add(screen);
		return screen;
	}

	/** Starts the app with the launcher intent of its manifest. */
	HomeActivity launch() throws ClassNotFoundException {
		// The activity class comes from the manifest's launcher entry, so asSubclass fails if that
		// entry is not a HomeActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(Class.forName(launch.getComponent().getClassName()).asSubclass(HomeActivity.class), launch).get();
	}

	static ListView list(HomeActivity home) {
		// The home screen's list is taken to be the first child of the content view.
		return (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Taps a row of the home screen and opens the screen it starts. */
	ActivityController<? extends AndromoActivity> open(HomeActivity home, int position) throws Exception {
		shadowOf(list(home)).performItemClick(position);
		Intent start = shadowOf(home).getNextStartedActivity();
		ActivityController<? extends AndromoActivity> controller = start(
				Class.forName(start.getComponent().getClassName()).asSubclass(AndromoActivity.class), start);
		drain();
		return controller;
	}

	/** Runs what the app started, as the host would. */
	void drain() throws Exception {
		// Capped at 100 rounds so services that keep starting one another cannot loop forever;
		// each round idles the main looper first so that posted work has issued its startService
		// calls.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			String action = intent.getAction();
			// Intents without an action are recorded as "null".
			handled.add(String.valueOf(action));
			if (cls == AudioService.class) {
				// AudioService intents whose action ends in ".START" are recorded but never
				// delivered; other actions go to onStartCommand with the round number as start id.
				if (action != null && !action.endsWith(".START")) {
					audio.onStartCommand(intent, 0, round);
				}
			} else if (cls == AudioCacheService.class) {
				if (action != null) {
					cache.onStartCommand(intent, 0, round);
				}
			} else if (cls == FileDownloader.class) {
				if (downloader == null) {
					downloader = Robolectric.buildService(FileDownloader.class, intent).create();
				}
				// Each intent reaches the single downloader through withIntent and startCommand,
				// so it keeps its state between downloads.
				downloader.withIntent(intent).startCommand(0, round);
			} else {
				// Any other started service is assumed to be an IntentService; a new one is built
				// for each intent and its work is run synchronously.
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> service = (Class<? extends IntentService>) cls;
				Robolectric.buildIntentService(service, intent).create().handleIntent();
			}
		}
	}

	void await(BooleanSupplier condition) throws Exception {
		// Polls up to 500 times, sleeping 10 ms and draining each time, so background work gets
		// about 5 s plus drain time; the final assertion fails the test if the condition never
		// held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			drain();
		}
		assertTrue(condition.getAsBoolean());
	}
}
