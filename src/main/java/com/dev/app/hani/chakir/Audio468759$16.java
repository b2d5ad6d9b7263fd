package com.dev.app.hani.chakir;

final class Audio468759$16 implements Fetcher.Callback {
    final /* synthetic */ Audio468759 outer;
	final /* synthetic */ AudioItem item;

	Audio468759$16(Audio468759 act, AudioItem item) {
		this.outer = act;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Keep the raw HTML only for status codes -3 and -1
		if ( statusCode == -3 || statusCode == -1 ) {
			// Any other status code leaves the previously stored HTML untouched.
			outer.lastTrackInfoHtml = html;
		}
	}
}
