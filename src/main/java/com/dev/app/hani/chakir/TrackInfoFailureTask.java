/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.dev.app.hani.chakir;

import android.widget.Toast;

final class TrackInfoFailureTask
    implements Runnable
{
    final Audio468825  activity;

    TrackInfoFailureTask(Audio468825 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
