/*
 * Reads tags with MediaMetadataRetriever in the background and passes them, or null on failure, to
 * the InfoCallback.
 */
package com.dev.app.hani.chakir;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or of a remote file.
 */
final class FileInfoLoader extends TrackInfoLoader<String, TrackMetadata> {

	private final InfoCallback callback;

	FileInfoLoader(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
			}
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onMetadata(metadata);
	}
}
