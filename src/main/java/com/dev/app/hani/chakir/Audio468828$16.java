package com.dev.app.hani.chakir;

/**
 * Fetch callback for one item. On failure, only codes -3 and -1 keep the returned html in
 * lastBadHtml; other codes are ignored.
 */
final class Audio468828$16 implements Fetcher.Callback {
	final com.dev.app.hani.chakir.Audio468828 this$0;
	final com.dev.app.hani.chakir.AudioItem val$item;

	Audio468828$16(com.dev.app.hani.chakir.Audio468828 activity, com.dev.app.hani.chakir.AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			this.this$0.lastBadHtml = html;
	}
}
