package com.dev.app.hani.chakir;

/**
 * Forwards the result of fetching one track's info to the activity.
 */
final class TrackFetchCallback
    implements Fetcher.Callback
{
    final Audio468825  activity;
    final AudioItem item;

    TrackFetchCallback(Audio468825 activity, AudioItem trackItem)
    {
        this.activity = activity;
        item = trackItem;
    }

    @Override
    public final void onResult(TrackInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only a missing or unreadable /7.html page keeps the stream uri in activity.lastBadStreamUri; all
        // other codes are ignored.
        switch (code) {
        case Fetcher.NOT_FOUND: 
        case Fetcher.NOT_7_HTML: 
            activity.lastBadStreamUri = uri;

            return ;

        case Fetcher.BAD_URI: 
        case Fetcher.IO_ERROR: 
        default:
            return;
        }
    }
}
