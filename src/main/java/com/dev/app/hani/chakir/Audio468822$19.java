package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468822$19 implements Runnable {
  final Audio468822 audio;

  Audio468822$19(Audio468822 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
