/*
 * Runnable run on an Audio468760 screen when track info cannot be loaded: it drops the progress
 * dialog and shows a long failure toast.
 */
package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468760_TrackInfoFailureTask implements Runnable {
  final Audio468760 activity;
  
  Audio468760_TrackInfoFailureTask(Audio468760 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3 first so it does not stay open behind the failure toast.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
