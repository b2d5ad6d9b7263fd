package com.dev.app.hani.chakir;

/**
 * Hands loaded track info to the activity. On failure, only codes -1 and -3 keep the message in
 * lastBadHtml, and other codes are dropped.
 */
final class Audio468757$16 implements Fetcher.Callback {

	final Audio468757 audio;
	final AudioItem item;

	Audio468757$16(Audio468757 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = errorMessage;
			break;
		default:
		}
	}

}
