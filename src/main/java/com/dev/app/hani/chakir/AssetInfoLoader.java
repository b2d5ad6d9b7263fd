package com.dev.app.hani.chakir;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
final class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackMetadata> {

	private final InfoCallback callback;

	AssetInfoLoader(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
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
