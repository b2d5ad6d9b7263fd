/*
 * Runnable that ends a failed track-info load on an Audio468824 screen: progress dialog 3 goes
 * away and a long failure toast appears.
 */
package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468824_TrackInfoFailureTask implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio468824 audio;

    Audio468824_TrackInfoFailureTask(Audio468824 audio)
    {
        this.audio = audio;
    }
}
