/*
 * On a failed track-info load, removes dialog 3 and shows a long toast, using the activity as its
 * context.
 */
package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468757_TrackInfoFailureTask implements Runnable {

	final Audio468757 audio;

	Audio468757_TrackInfoFailureTask(Audio468757 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
