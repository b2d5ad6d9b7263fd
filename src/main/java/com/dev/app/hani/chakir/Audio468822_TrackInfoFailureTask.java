/*
 * Runnable that removes the Audio468822 progress dialog (id 3) and shows a long toast that track
 * info is unavailable.
 */
package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468822_TrackInfoFailureTask implements Runnable {
  final Audio468822 audio;

  Audio468822_TrackInfoFailureTask(Audio468822 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
