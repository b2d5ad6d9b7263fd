package com.dev.app.hani.chakir;

/**
 * Passes the track info of one item to the activity and keeps the uri of a stream whose page failed.
 */
final class TrackInfoFetchCallback implements Fetcher.Callback {
    final Audio468826 activity;
    final AudioItem item;

    TrackInfoFetchCallback(Audio468826 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String uri, int code) {
        // keep the uri of a stream whose /7.html page is missing or unreadable
        switch (code) {
            case Fetcher.NOT_FOUND:
            case Fetcher.NOT_7_HTML:
                this.activity.lastBadStreamUri = uri;
                return;
            // Other codes leave lastBadStreamUri unchanged.
            default:
                return;
        }
    }
}
