/*
 * Runnable for an Audio468824 screen that closes progress dialog 3, resets the shared track-info
 * fields and loading state, and opens info dialog 2 from the item's title and description. The
 * fields live on the activity, so they must all be set before showDialog(2) is called.
 */
package com.dev.app.hani.chakir;

final class Audio468824_ShowTrackInfoTask implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.finishTrackInfoLoading();
        // This runs when no metadata is used: every metadata field is blanked, and title and
        // description come from the item.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // The flag is set and the fields are filled before showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio468824 audio;
    final AudioItem item;

    Audio468824_ShowTrackInfoTask(Audio468824 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
