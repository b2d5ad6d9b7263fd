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
        super();

        this.activity = activity;
        item = trackItem;
    }

    @Override
    public final void onResult(TrackInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String response, int responseCode)
    {
        // Only codes -1 and -3 keep the response text in activity.lastHtml; all other codes are
        // ignored.
        switch (responseCode) {
        case -3: 
        case -1: 
            activity.lastHtml = response;

            return ;

        case -4: 
        case -2: 
        default:
            return;
        }
    }
}
