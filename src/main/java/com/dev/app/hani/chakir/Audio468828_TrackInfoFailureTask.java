/*
 * Runnable that closes dialog 3 and shows a long toast, leaving every track-info field on the
 * activity untouched.
 */
package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468828_TrackInfoFailureTask implements Runnable {
	final Audio468828 activity;

	Audio468828_TrackInfoFailureTask(Audio468828 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
