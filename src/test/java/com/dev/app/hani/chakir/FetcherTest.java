/*
 * Runs Fetcher against a local HTTP server and collects what its callback receives. A success
 * gives the parsed TrackInfo. A failure gives an error code together with TrackInfo.empty() as the
 * result.
 */
package com.dev.app.hani.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FetcherTest {

	private HttpServer server;
	private final List<TrackInfo> results = new ArrayList<TrackInfo>();
	private final List<String> errors = new ArrayList<String>();

	@Before
	public void serve() throws Exception {
		// Port 0 picks a free port, and while no context has been added the server answers every
		// path with 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * The page is served only at /7.html while fetch() is given a /live URI, so success depends on
	 * Fetcher requesting /7.html on the same host.
	 */
	private void page(final String body) {
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	/**
	 * get() blocks until the background work ends, and idling the main looper then delivers the
	 * callback.
	 */
	private void fetch(String uri) throws Exception {
		new Fetcher(new Fetcher.Callback() {
			@Override
			public void onResult(TrackInfo info) {
				results.add(info);
			}

			@Override
			public void onError(String uri, int code) {
				errors.add(uri + " " + code);
			}
		}).execute(uri).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String stream() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	@Test
	public void readsTheSevenHtmlLine() throws Exception {
		// fromHtml removes the tags and turns &amp; into &, and the comma inside the title
		// survives because the split stops at seven fields.
		page("<html><body>3,1,9,100,2,128,Artist - Song, live &amp; loud</body></html>");
		fetch(stream());
		assertEquals(0, errors.size());
		TrackInfo info = results.get(0);
		assertEquals("Artist - Song, live & loud", info.getSongTitle());
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(9, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(128, info.bitrate);
	}

	@Test
	public void aPageThatIsNoSevenHtmlLineIsRemembered() throws Exception {
		// "Icecast status" has no commas, so parse returns null and Fetcher reports -1.
		page("<html><body>Icecast status</body></html>");
		fetch(stream());
		assertEquals(stream() + " -1", errors.get(0));
		assertSame(TrackInfo.empty(), results.get(0));
	}

	@Test
	public void aMissingPageIsRemembered() throws Exception {
		// No page is registered, so the server's 404 is reported as -3.
		fetch(stream());
		assertEquals(stream() + " -3", errors.get(0));
		assertSame(TrackInfo.empty(), results.get(0));
	}

	@Test
	public void aServerThatIsNotThereIsAPassingFailure() throws Exception {
		String uri = stream();
		// Stopping the server first leaves the port closed, which is reported as -2.
		server.stop(0);
		fetch(uri);
		assertEquals(uri + " -2", errors.get(0));
		assertSame(TrackInfo.empty(), results.get(0));
		assertNull(TrackInfo.parse("1,2,x,4,5,6,title"));
	}
}
