/*
 * Receives the outcome of a stream-metadata Fetcher for one item on an Audio468759 screen. A
 * result goes to showTrackInfo together with the item this callback was built for, while an error
 * only records the stream uri for the two listed codes.
 */
package com.dev.app.hani.chakir;

final class Audio468759_TrackFetchCallback implements Fetcher.Callback {
    final Audio468759 outer;
	final AudioItem item;

	Audio468759_TrackFetchCallback(Audio468759 act, AudioItem item) {
		this.outer = act;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int code) {
		// Keep the stream's uri only when its /7.html page is missing or unreadable
		if ( code == Fetcher.NOT_FOUND || code == Fetcher.NOT_7_HTML ) {
			// Any other code leaves the previously stored uri untouched.
			outer.lastBadStreamUri = uri;
		}
	}
}
