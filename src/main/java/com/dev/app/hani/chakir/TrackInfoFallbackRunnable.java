/*
 * Fills the activity's track-info fields from the audio item alone, blanking artist, album, year
 * and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.dev.app.hani.chakir;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio468826 activity;
    final AudioItem itemInItems;

    TrackInfoFallbackRunnable(Audio468826 activity, AudioItem audioItem) {
        this.activity = activity;
        this.itemInItems = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The clear and finish calls run before the fields are set, so the values below are the
        // last written before dialog 2 opens.
        this.activity.clearTrackInfo();
        this.activity.finishTrackInfoLoading();
        this.activity.trackInfoTitle = this.itemInItems.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.itemInItems.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
