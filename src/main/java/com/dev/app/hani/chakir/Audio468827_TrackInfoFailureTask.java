/*
 * Runnable that closes progress dialog 3 on an Audio468827 screen and shows a long toast that
 * track info could not be loaded.
 */
package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468827_TrackInfoFailureTask implements Runnable {
   Audio468827_TrackInfoFailureTask(Audio468827 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed before the toast.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio468827 owner;
}
