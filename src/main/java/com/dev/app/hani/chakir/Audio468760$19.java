package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468760$19 implements Runnable {
  final Audio468760 this$0;
  
  Audio468760$19(Audio468760 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3 first so it does not stay open behind the failure toast.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
