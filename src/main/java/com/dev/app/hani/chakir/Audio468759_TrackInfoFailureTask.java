/*
 * Runnable that closes the track-info progress dialog on an Audio468759 screen and shows a long
 * toast saying the track info could not be loaded.
 */
package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468759_TrackInfoFailureTask implements Runnable {
    final Audio468759 outer;

	Audio468759_TrackInfoFailureTask(Audio468759 act) {
		this.outer = act;
	}

	@Override
	public final void run() {
		// removeDialog also discards the dialog's saved state.
		outer.removeDialog(Audio468759.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
