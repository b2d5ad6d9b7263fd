/*
 * Fills the activity's track info from a metadata result and shows it: title and description come
 * from the item, while artist, album and year come from the metadata, or are empty strings when
 * the callback receives null.
 */
package com.dev.app.hani.chakir;

final class TrackMetadataCallback
    implements InfoCallback
{
    final Audio468825  activity;
    final AudioItem item;

    TrackMetadataCallback(Audio468825 activity, AudioItem trackItem)
    {
        super();

        this.activity = activity;
        item = trackItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;

        // A null result still opens the info dialog, with only the title and description filled.
        if (metaData != null) {
            activity.trackInfoArtist = metaData.artist;
            activity.trackInfoAlbum = metaData.album;
            activity.trackInfoYear = metaData.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // Loading is finished only after every field is set, just before showDialog(2).
        activity.finishTrackInfoLoading();
        activity.showDialog(2);
    }
}
