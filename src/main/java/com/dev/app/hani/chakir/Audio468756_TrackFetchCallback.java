package com.dev.app.hani.chakir;

/**
 * Hands loaded track info to the activity. On failure, only codes -1 and -3 keep the stream uri in
 * lastBadStreamUri, and other codes are dropped.
 */
final class Audio468756_TrackFetchCallback implements Fetcher.Callback {

	final Audio468756 audio;
	final AudioItem item;

	Audio468756_TrackFetchCallback(Audio468756 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int code) {
		switch (code) {
		case Fetcher.NOT_FOUND:
		case Fetcher.NOT_7_HTML:
			audio.lastBadStreamUri = uri;
			break;
		default:
		}
	}

}
