package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468759$19 implements Runnable {
    final /* synthetic */ Audio468759 outer;

	Audio468759$19(Audio468759 act) {
		this.outer = act;
	}

	@Override
	public final void run() {
		// removeDialog also discards the dialog's saved state.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
