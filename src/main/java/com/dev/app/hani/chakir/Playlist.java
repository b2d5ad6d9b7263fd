/*
 * Keeps a list of AudioItems and a cursor index into it, and moves the cursor for next, previous
 * and shuffle according to the repeat and playlist modes. PlaylistExpander builds a Playlist from
 * a screen's resource arrays, fetching any feed entries on the calling thread, and PlaylistLoader
 * writes a Playlist to a JSON file in internal storage and reads it back. Both helpers keep a
 * volatile state that other threads can read and set; the expander checks it between tracks and
 * between feed events, so a cancel stops it early.
 */
package com.dev.app.hani.chakir;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, and the repeat and shuffle modes it is played with.
 */
public class Playlist {

	private static final String TAG = "Playlist";

	public String id;
	public String title;
	public String description;
	public String category;
	public String author;
	public String artwork;
	public String folder;
	/** The screen that built the playlist. */
	public String ownerClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; setCurrentIndex stores any value unchecked, so readers go through
	 * getItem or isValidIndex, which turn an out-of-range index into null or false.
	 */
	private int currentIndex = -1;

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/** Why the cursor moves: the listener asked for it, or the track played to its end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public String getItemUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex && isValidIndex(i);
	}

	public boolean hasSameId(Playlist other) {
		// Two playlists with null ids never count as the same.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist: the same id with the same tracks in the same order.
	 */
	public boolean isEqualTo(Object other) {
		// Not an equals override: only callers that use isEqualTo get this test.
		return other == this || (other instanceof Playlist && hasSameId((Playlist) other) && hasSameOrder((Playlist) other));
	}

	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts the tracks in a random order; the current track stays current.
	 */
	public void shuffle() {
		// The current item is held before shuffling and found again with List.indexOf, so the
		// cursor follows the track; with no current item the index is left as it was.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves back one track. Before the first track it goes to the last under a repeat mode,
	 * else it stays on the first.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int i = currentIndex - 1;
		if (i < 0) {
			// Both ONE_TRACK and ALL_TRACKS wrap here: from index 0 in a 5-track list the cursor
			// goes to 4, while under OFF it stays at 0.
			i = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
		}
		currentIndex = i;
	}

	/**
	 * Moves on one track. A track that ended under ONE_TRACK is played again; after the last
	 * track the cursor goes back to the first unless repeat is OFF.
	 *
	 * @return false when there is no track to move to
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a track that ended repeats; a MANUAL next under ONE_TRACK moves on and wraps like
		// ALL_TRACKS. Here the cursor is left as it is and true tells the caller to play it again.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int i = currentIndex + 1;
		if (i >= items.size()) {
			// With 3 tracks and the cursor at 2, OFF returns false and leaves the cursor at 2; any
			// other mode sets it to 0. From -1 the first call goes to 0.
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			i = 0;
		}
		currentIndex = i;
		return true;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
			// has none.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A playlist whose track types name a feed must be expanded in the background.
	 */
	public static boolean isExpandable(Context c, int typesRes, int filesRes) {
		Resources res = c.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Only indices present in both arrays are checked, and one FEED entry is enough.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen compares its playlist with the service's; the playlists keep no
	 * shared state to bring up to date.
	 */
	public static void syncState() {
	}

	/**
	 * Reads a playlist from, and saves it to, a JSON file in internal storage.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in System.currentTimeMillis() time. */
		public long lastModified;
		private Playlist playlist;
		private JSONObject data;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist toSave) {
			playlist = toSave;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context c, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			InputStream in = null;
			try {
				in = c.openFileInput(fileName);
				data = new JSONObject(readText(in));
				// A file without a numeric "saved" field fails with JSONException and so is
				// reported as not a playlist.
				lastModified = data.getLong("saved");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + fileName, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
			// A state set meanwhile from another thread, such as CANCELLED, is kept rather than
			// replaced by FINISHED.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			}
		}

		public Playlist createPlaylist(Context c) {
			// data is null until a load has parsed a file, so nothing can be built before then.
			if (data == null) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = data.optString("id", null);
			p.title = data.optString("title", null);
			p.description = data.optString("description", null);
			p.category = data.optString("category", null);
			p.author = data.optString("author", null);
			p.artwork = data.optString("artwork", null);
			p.folder = data.optString("folder", null);
			p.ownerClassName = data.optString("ownerClassName", null);
			// The saved index is restored as written, without a range check against the tracks
			// read below.
			p.currentIndex = data.optInt("currentIndex", -1);
			JSONArray tracks = data.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject t = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
						t.optString("description", null), AudioItem.TrackType.valueOf(t.optString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				p.items.add(item);
			}
			// Repeat and playlist modes are not in the file, so the result has OFF and SEQUENTIAL.
			return p;
		}

		/**
		 * Needs the playlist given to the one-argument constructor; the no-argument constructor
		 * leaves it null.
		 */
		public void save(Context c, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			OutputStream out = null;
			try {
				JSONObject json = new JSONObject();
				json.put("saved", System.currentTimeMillis());
				// put with a null value drops the key, so a null field is absent from the file and
				// optString's null fallback reads it back as null.
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("folder", playlist.folder);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any existing file of that name.
				out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write(json.toString().getBytes("UTF-8"));
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Builds a playlist from a screen's four parallel string arrays (files, titles, descriptions,
	 * track types). A "feed" entry is fetched and each item of the feed with an enclosure becomes
	 * a track.
	 */
	public static class PlaylistExpander {

		public String resourcePath;
		public String ownerClassName;
		public ExpandMode expandMode;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String category;
		public String author;
		public String artwork;
		public String folder;
		private String id;
		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context c) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = c.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds the tracks on the caller's thread. A feed that can't be read fails the expansion.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel before expand runs leaves the expander empty; a later cancel stops the loop
			// and readFeed at their next check.
			if (state == PlaylistLoader.LoaderState.CANCELLED) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			// titles, descriptions and types are indexed by the files position, so they must be at
			// least as long as files.
			for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
				if (type == AudioItem.TrackType.FEED) {
					try {
						readFeed(files[i]);
					} catch (IOException | XmlPullParserException e) {
						Log.w(TAG, "Feed not read: " + files[i], e);
						// The failure ends the loop; tracks already added stay, but build returns
						// null.
						state = PlaylistLoader.LoaderState.FAILED;
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			// Only a run that is still RUNNING becomes FINISHED, so CANCELLED and FAILED survive.
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser work it out from the document.
				parser.setInput(in, null);
				AudioItem item = null;
				String tag = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
						&& state == PlaylistLoader.LoaderState.RUNNING; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						tag = parser.getName();
						// Each item starts a FILE track with empty title and description; an
						// enclosure inside it supplies the url.
						if ("item".equals(tag)) {
							item = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
						} else if ("enclosure".equals(tag) && item != null) {
							item.uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.TEXT && item != null) {
						// Text is taken only while tag names the element just opened; END_TAG
						// clears tag, so whitespace between elements does not overwrite a title.
						if ("title".equals(tag)) {
							item.title = parser.getText().trim();
						} else if ("description".equals(tag)) {
							item.description = parser.getText().trim();
						}
					} else if (event == XmlPullParser.END_TAG) {
						tag = null;
						// An item is added only if it had an enclosure url, so items without media
						// are dropped.
						if ("item".equals(parser.getName()) && item != null && item.uri != null) {
							items.add(item);
						}
					}
				}
			} finally {
				in.close();
			}
		}

		/**
		 * @return the playlist, or null when the expansion failed
		 */
		public Playlist build() {
			// Only FAILED returns null; a cancelled or never-run expander still builds a playlist
			// with whatever tracks it has.
			if (state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			Playlist p = new Playlist();
			// With no id from the constructor, resourcePath serves as the id.
			p.id = id != null ? id : resourcePath;
			p.title = title;
			p.description = description;
			p.category = category;
			p.author = author;
			p.artwork = artwork;
			// the directory part of the id, "Audio468756/playlist_...", names the asset folder
			p.folder = folder != null || p.id == null || p.id.indexOf('/') < 0 ? folder : p.id.substring(0, p.id.indexOf('/'));
			p.ownerClassName = ownerClassName;
			p.repeatMode = repeatMode;
			p.playlistMode = playlistMode;
			p.items.addAll(items);
			if (!p.items.isEmpty()) {
				// The first track is current before shuffling, and shuffle keeps it current at its
				// new position.
				p.currentIndex = 0;
			}
			if (playlistMode == PlaylistMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to end of stream and decodes the whole at once as UTF-8, so a character split
		// across two reads is still decoded correctly.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
