/*
 * Reads four tags from a retriever whose data source has already been set.
 */
package com.dev.app.hani.chakir;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
final class TrackMetadata {

	String title;
	String artist;
	String album;
	String year;

	/**
	 * extractMetadata returns null for a missing tag, so any field may be null; the retriever is
	 * not released here.
	 */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		TrackMetadata md = new TrackMetadata();
		md.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		md.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		md.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		md.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return md;
	}
}
