/*
 * Carries one item through an asynchronous fetch and reports back to the activity's shared state.
 */
package com.dev.app.hani.chakir;

/**
 * Fetch callback for one item. On failure, only codes -3 and -1 keep the stream uri in
 * lastBadStreamUri; other codes are ignored.
 */
final class Audio468828_TrackFetchCallback implements Fetcher.Callback {
	final Audio468828 activity;
	final AudioItem item;

	Audio468828_TrackFetchCallback(Audio468828 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// Passes the item captured at construction, so the result is shown for the item this fetch
		// was started for.
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String uri, int code) {
		if ((code == Fetcher.NOT_FOUND) || (code == Fetcher.NOT_7_HTML))
			this.activity.lastBadStreamUri = uri;
	}
}
