package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468828$19 implements Runnable {
	final com.dev.app.hani.chakir.Audio468828 this$0;

	Audio468828$19(com.dev.app.hani.chakir.Audio468828 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
