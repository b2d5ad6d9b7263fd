package com.dev.app.hani.chakir;

/**
 * Passes expansion results for one item to the activity and keeps the page of failed responses.
 */
final class TrackInfoFetchCallback implements ResultListener.Callback {
    final Audio468826 activity;
    final AudioItem itemInItems;

    TrackInfoFetchCallback(Audio468826 activity, AudioItem audioItem) {
        this.activity = activity;
        this.itemInItems = audioItem;
    }

    @Override
    public final void onResult(ExpansionResult expansionResult) {
        this.activity.handleResult(this.itemInItems, expansionResult);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // keep the page of a failed response (codes -3 and -1)
        switch (responseCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            // Other codes leave lastBadHtml unchanged.
            default:
                return;
        }
    }
}
