package com.dev.app.hani.chakir;

import android.widget.Toast;

final class Audio468824$19 implements Runnable
{
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden
        // behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio468824 this$0;

    Audio468824$19(Audio468824 audio)
    {
        this$0 = audio;
    }
}
