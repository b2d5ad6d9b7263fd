package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468756_TrackInfoFailureTask implements Runnable {

	final Audio468756 audio;

	Audio468756_TrackInfoFailureTask(Audio468756 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
