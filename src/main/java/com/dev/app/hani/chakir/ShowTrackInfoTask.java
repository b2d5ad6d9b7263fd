/*
 * Runnable that shows the item's own title and description in the activity's track info, blanking
 * artist, album, year and shoutcast, then marks the info as showing and opens dialog 2 after
 * removing dialog 3.
 */
package com.dev.app.hani.chakir;

final class ShowTrackInfoTask
    implements Runnable
{
    final Audio468825  activity;
    final AudioItem item;

    ShowTrackInfoTask(Audio468825 activity, AudioItem trackItem)
    {
        super();

        this.activity = activity;
        item = trackItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.finishTrackInfoLoading();
        // Fields are set after clearTrackInfo so the clear cannot wipe them.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
