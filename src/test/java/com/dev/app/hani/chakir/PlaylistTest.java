/*
 * Exercises Playlist, its expander and loader, and AudioItem on their own, with no screen or
 * service. build gives each item the text t0, t1, … as both title and description, and types a URI
 * starting with "live" as a stream and any other as a file. The tests cover bounds of the cursor
 * and the index lookups, next and previous under each repeat mode, shuffle and the comparisons,
 * saving to and loading from app-private files, expanding a feed from a local server, and
 * parceling an item.
 */
package com.dev.app.hani.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist build(Playlist.RepeatMode repeat, String... uris) {
		String[] texts = new String[uris.length];
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			texts[i] = "t" + i;
			types[i] = uris[i].startsWith("live") ? "stream" : "file";
		}
		// The id "Audio1/list" yields the folder "Audio1" that the tests check.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", "List");
		expander.repeatMode = repeat;
		return expander.expand(uris, texts, texts, types).build();
	}

	@Test
	public void cursorAndIndexRules() {
		Playlist p = build(Playlist.RepeatMode.OFF, "a.mp3", "http://h/b.mp3", "live");
		assertEquals("Audio1", p.folder);
		// Indexes outside 0..size-1 return null instead of throwing.
		assertNull(p.getItem(3));
		assertNull(p.getItemUri(-1));
		assertTrue(p.isCurrentIndex(0));
		assertFalse(p.isCurrentIndex(5));
		// A bare file name counts as an asset and an http URI as remote; only the "live" entry is
		// a live stream.
		assertTrue(p.getItem(0).isAsset() && !p.getItem(0).isRemote());
		assertTrue(p.getItem(1).isRemote() && !p.getItem(1).type.isLiveStream());
		assertTrue(p.getItem(2).type.isLiveStream());
		assertEquals(1, p.indexOf(p.getItem(1)));
		assertEquals(2, p.indexOfUri("live"));
		assertEquals(-1, p.indexOfUri("none"));
		// An empty item and null are both not found, so indexOf returns -1 for each.
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		assertEquals(-1, p.indexOf(null));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// With OFF: previous at index 0 stays at 0, a manual next moves 0 to 1, and a track ending
		// on the last item returns false and leaves the index at 1.
		Playlist p = build(Playlist.RepeatMode.OFF, "a", "b");
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());

		// ONE_TRACK replays index 1 when a track ends, yet a manual next still advances and wraps
		// from 1 to 0.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous goes from 0 to 1, and a track ending at 1 goes to
		// 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.previous();
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());

		// An empty playlist cannot advance even with ALL_TRACKS.
		assertFalse(build(Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndComparisonsAcceptNull() {
		// Eight items make an unchanged order after a shuffle rare, and the loop shuffles again
		// until the order differs from same.
		Playlist p = build(Playlist.RepeatMode.OFF, "a", "b", "c", "d", "e", "f", "g", "h");
		Playlist same = build(Playlist.RepeatMode.OFF, "a", "b", "c", "d", "e", "f", "g", "h");
		p.setCurrentIndex(3);
		AudioItem current = p.getCurrentItem();
		assertTrue(p.isEqualTo(same));
		do {
			p.shuffle();
		} while (p.hasSameOrder(same));
		// The item current before shuffling is still current afterwards.
		assertTrue(current.isSameItem(p.getCurrentItem()));
		assertEquals(8, p.size());
		assertTrue(p.hasSameId(same));
		// After the shuffle the ids still match but isEqualTo does not, so isEqualTo also compares
		// order.
		assertFalse(p.isEqualTo(same));
		assertFalse(p.hasSameId(null) || p.isEqualTo(null) || p.hasSameOrder(null));
		assertFalse(AudioItem.areSame(null, current) || AudioItem.areSame(current, null));
		// Two empty items are never the same item.
		assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
	}

	@Test
	public void playlistIsSavedAndLoadedBack() throws IOException {
		Context c = RuntimeEnvironment.getApplication();
		Playlist p = build(Playlist.RepeatMode.OFF, "a.mp3", "live");
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(p).save(c, "x_playlist.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(c, "x_playlist.json");
		// lastModified is the saved file's time, so it lies between the time taken before saving
		// and now.
		assertTrue(loader.lastModified >= before && loader.lastModified <= System.currentTimeMillis());
		Playlist back = loader.createPlaylist(c);
		assertTrue(back.isEqualTo(p));
		assertEquals("Audio1", back.folder);
		assertTrue(back.getItem(1).type.isLiveStream());

		// A missing file surfaces as FileNotFoundException from load.
		try {
			new Playlist.PlaylistLoader().load(c, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		OutputStream out = c.openFileOutput("bad.json", 0);
		out.write("not json".getBytes());
		out.close();
		// Unparseable content throws IOException and also leaves the loader marked failed.
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		try {
			bad.load(c, "bad.json");
			fail();
		} catch (IOException expected) {
			assertTrue(bad.isFailed());
		}
	}

	@Test
	public void feedIsExpandedIntoItsEnclosures() throws IOException {
		// Port 0 lets the system choose a free port, which is read back below to build the feed
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = ("<rss><channel><title>Show</title>"
					+ "<item><title>One</title><description>First</description>"
					+ "<enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>No audio</title></item>"
					+ "<item><title>Two</title><enclosure url=\"http://localhost/2.mp3\"/></item>"
					+ "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
			String[] files = {"intro.mp3", feed};
			String[] types = {"file", "feed"};
			Playlist p = new Playlist.PlaylistExpander("A/p", "P").expand(files, files, files, types).build();
			// Worked count: "intro.mp3" plus the two items with enclosures gives 3; "No audio" has
			// no enclosure and is dropped.
			assertEquals(3, p.size());
			assertEquals("Two", p.getItem(2).title);
			assertEquals("First", p.getItem(1).description);
			assertEquals("http://localhost/1.mp3", p.getItemUri(1));

			String[] missing = {feed.replace("feed.xml", "gone.xml")};
			// Only /feed.xml has a context, so the server answers 404 for gone.xml and build
			// returns null.
			assertNull(new Playlist.PlaylistExpander("A/p", "P").expand(missing, missing, missing, new String[]{"feed"}).build());

			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("A/p", "P");
			// Cancelling before expand yields an empty but non-null playlist and leaves
			// isCancelled true.
			cancelled.cancel();
			assertEquals(0, cancelled.expand(files, files, files, types).build().size());
			assertTrue(cancelled.isCancelled());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void audioItemCrossesAParcel() {
		AudioItem item = new AudioItem("http://h/a.mp3", "A", "d", AudioItem.TrackType.STREAM);
		item.artist = "X";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The position is rewound to the start so the creator reads what writeToParcel wrote.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(back.isSameItem(item));
		assertEquals("X", back.artist);
		assertTrue(back.type.isLiveStream());
	}
}
