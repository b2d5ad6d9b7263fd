/*
 * Fetches a stream server's status page in the background and turns it into a TrackInfo for a
 * Callback. On failure doInBackground stores an error code in a field and returns null;
 * onPostExecute then calls onError with the uri and that code before onResult(TrackInfo.empty()),
 * so onResult is always called once.
 */
package com.dev.app.hani.chakir;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what a live stream is playing from its server's /7.html page.
 */
final class Fetcher extends TrackInfoLoader<String, TrackInfo> {

	/** The page is not a /7.html line. */
	static final int NOT_7_HTML = -1;
	/** The page could not be read this time. */
	static final int IO_ERROR = -2;
	/** The server has no such page. */
	static final int NOT_FOUND = -3;
	/** The stream uri is not an http(s) URL. */
	static final int BAD_URI = -4;

	interface Callback {
		void onResult(TrackInfo info);

		/**
		 * Called before onResult(TrackInfo.empty()) when the page could not be read.
		 */
		void onError(String uri, int code);
	}

	private final Callback callback;
	private String uri;
	private int error;

	Fetcher(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		uri = uris[0];
		Uri stream = Uri.parse(uri);
		if (!"http".equals(stream.getScheme()) && !"https".equals(stream.getScheme()) || stream.getHost() == null) {
			error = BAD_URI;
			return null;
		}
		try {
			// getPort() is -1 when the uri names no port, and URL then uses the scheme's default
			// port; the stream's own path is replaced by /7.html.
			URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// servers send the stream itself, not the page, to players
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = NOT_FOUND;
					return null;
				}
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[16384];
				int length = 0;
				// Reading stops at end of stream or when the 16384-byte buffer is full, so a
				// longer page is cut off there.
				for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0; ) {
					length += n;
				}
				TrackInfo info = TrackInfo.parse(new String(buffer, 0, length, "UTF-8"));
				if (info == null) {
					error = NOT_7_HTML;
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = IO_ERROR;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (info == null) {
			callback.onError(uri, error);
			info = TrackInfo.empty();
		}
		callback.onResult(info);
	}
}
