package com.dev.app.hani.chakir;

/**
 * Passes the track info of one item to the activity and keeps the page of failed responses.
 */
final class TrackInfoFetchCallback implements Fetcher.Callback {
    final Audio468826 activity;
    final AudioItem itemInItems;

    TrackInfoFetchCallback(Audio468826 activity, AudioItem audioItem) {
        this.activity = activity;
        this.itemInItems = audioItem;
    }

    @Override
    public final void onResult(TrackInfo expansionResult) {
        this.activity.showTrackInfo(this.itemInItems, expansionResult);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // keep the page of a failed response (codes -3 and -1)
        switch (responseCode) {
            case -3:
            case -1:
                this.activity.lastBad7Html = html;
                return;
            // Other codes leave lastBad7Html unchanged.
            default:
                return;
        }
    }
}
