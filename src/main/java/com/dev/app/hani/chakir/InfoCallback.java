/*
 * Implemented by whoever starts a tag loader, and called once with its result.
 */
package com.dev.app.hani.chakir;

/**
 * Receives the tags an AssetInfoLoader or FileInfoLoader read, or null when there were none.
 */
interface InfoCallback {
	void onMetadata(TrackMetadata metadata);
}
