/*
 * Runs the cache service against a local HTTP server and drives each helper service by hand: every
 * intent the cache service starts is taken from Robolectric's queue and run synchronously. Results
 * that reach the main looper are waited for by polling. The tests cover a download that survives
 * saving and reloading the index, a cached track played again, a cancelled download, a missing
 * file, and a failure after the current index has changed.
 */
package com.dev.app.hani.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The cache service with its helper services, each started the way the host would start it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String INDEX = "audio_cache.dat";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// Every path but two returns the same 100,000 bytes. "/missing.mp3" gets a 404 with no
			// body, and "/slow.mp3" sleeps 300 ms after each 10,000-byte chunk, about three
			// seconds in all, which leaves time to cancel.
			boolean slow = exchange.getRequestURI().getPath().equals("/slow.mp3");
			if (exchange.getRequestURI().getPath().equals("/missing.mp3")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, 100000);
				OutputStream out = exchange.getResponseBody();
				try {
					for (int i = 0; i < 10; i++) {
						out.write(new byte[10000]);
						out.flush();
						if (slow) {
							Thread.sleep(300);
						}
					}
				} catch (Exception e) {
					// the client went away
				}
			}
			exchange.close();
		});
		server.start();
		// The index is registered before the service is created and is then made current; the
		// setup fails unless that started AudioCacheLoader.
		AudioCacheService.registerCache(INDEX, null);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.setCurrentFile(INDEX);
		runIntentService(AudioCacheLoader.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Takes intents off the started-service queue until one targets cls; the ones passed over are
	 * dropped, so later calls never see them.
	 */
	private Intent started(Class<?> cls) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError(cls + " not started");
	}

	/**
	 * handleIntent runs the work on the test thread, and idling the main looper then runs anything
	 * posted to the main thread.
	 */
	private void runIntentService(Class<? extends android.app.IntentService> cls) {
		Robolectric.buildIntentService(cls, started(cls)).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A download that is to play the track once it is there. */
	private void requestDownload(String url) {
		// AUTOPLAY with a PendingIntent for AudioService's PLAY action is what makes a finished
		// download start AudioService.
		service.onStartCommand(new Intent("com.dev.app.hani.chakir.AudioCache.action.DOWNLOAD")
				.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", url)
				.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY", true)
				.putExtra("com.dev.app.hani.chakir.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0,
						new Intent("com.dev.app.hani.chakir.audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
	}

	private ServiceController<FileDownloader> download(String url) {
		requestDownload(url);
		// The downloader is built from the intent the cache service started, so this fails if no
		// download was requested. The controller is returned so that a later command reaches the
		// same instance.
		return Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1,000 times at 10 ms, about ten seconds, idling the main looper each round
		// so callbacks from background threads land.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void aDownloadPlaysAndIsKeptInTheSavedIndex() throws Exception {
		String song = url("/song.mp3");
		download(song);
		await(() -> service.getItem(song).state == CacheItem.CacheState.DOWNLOADED);
		assertEquals(AudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		File file = new File(service.getPath(song));
		assertEquals(100000, file.length());
		assertTrue(service.isInCache(song));

		service.setResumePosition(song, 1234);
		// The cache service must already have started AudioCacheSaver, or started() fails; running
		// the saver writes the index file.
		runIntentService(AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath(INDEX).exists());

		// A second service reads the saved index, and before its loader runs it does not know the
		// song.
		AudioCacheService.registerCache(INDEX, null);
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.setCurrentFile(INDEX);
		assertFalse(next.isLoaded(song));
		runIntentService(AudioCacheLoader.class);
		// The reload restores the state, resume position and path that the saver wrote.
		CacheItem item = next.getItem(song);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(1234, item.position);
		assertEquals(file.getAbsolutePath(), item.path);

		next.onStartCommand(new Intent("com.dev.app.hani.chakir.AudioCache.action.DELETE")
				.putExtra("com.dev.app.hani.chakir.extra.FROM_URI", song), 0, 2);
		// Deleting removes the file and sets the item back to READY rather than dropping it.
		await(() -> !file.exists() && next.getItem(song).state == CacheItem.CacheState.READY);
		assertFalse(next.isInCache(song));
	}

	@Test
	public void aTrackInTheCachePlaysAtOnce() throws Exception {
		String song = url("/song.mp3");
		download(song);
		await(() -> service.isInCache(song));
		shadowOf(app).clearStartedServices();
		requestDownload(song);
		started(AudioService.class);
		// A track already in the cache starts AudioService at once, and the cache service leaves
		// the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		String slow = url("/slow.mp3");
		ServiceController<FileDownloader> downloader = download(slow);
		await(() -> service.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
		service.cancelDownload(slow);
		// Cancelling queues another FileDownloader intent, which is delivered here to the same
		// running downloader as startId 2.
		downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
		await(() -> service.getItem(slow).state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(service.getPath(slow)).exists());
		assertFalse(new File(service.getPath(slow) + ".part").exists());
		assertFalse(service.isInCache(slow));
	}

	@Test
	public void aMissingFileIsAnError() throws Exception {
		String missing = url("/missing.mp3");
		download(missing);
		await(() -> service.getItem(missing).state == CacheItem.CacheState.ERROR);
		assertFalse(new File(service.getPath(missing)).exists());
		assertFalse(service.isInCache(missing));
	}

	@Test
	public void aFailedDownloadOfAnAudioFileSwitchedFromLeavesTheForeground() throws Exception {
		requestDownload(url("/missing.mp3"));
		// The current index file changes after the request but before the downloader runs; the
		// failed download must still leave the foreground.
		service.setCurrentFile("other.dat");
		Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
		await(() -> shadowOf(service).isForegroundStopped());
	}
}
