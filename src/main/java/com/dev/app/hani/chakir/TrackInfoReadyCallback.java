/*
 * Runs once metadata arrives: it removes dialog 3, fills the activity's track-info fields, and
 * then opens dialog 2.
 */
package com.dev.app.hani.chakir;

/**
 * Title and description always come from the item. Artist, album and year come from metadata, or
 * are blanked when it is null.
 */
final class TrackInfoReadyCallback implements InfoCallback {
    final Audio468826 activity;
    final AudioItem itemInItems;

    TrackInfoReadyCallback(Audio468826 activity, AudioItem audioItem) {
        this.activity = activity;
        this.itemInItems = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.itemInItems.title;
        // When metadata is null the fields get empty strings instead of nulls.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path, whatever the metadata holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.itemInItems.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // Loading is marked finished only after every field is set and just before dialog 2 is
        // shown, which differs from the fallback runnable, where it comes first.
        this.activity.finishTrackInfoLoading();
        this.activity.showDialog(2);
    }
}
