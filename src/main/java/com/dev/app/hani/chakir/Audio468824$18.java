package com.dev.app.hani.chakir;

final class Audio468824$18 implements Runnable
{
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshTrackInfoView();
        // This runs when no metadata is used: every metadata field is blanked, and title and
        // description come from the item.
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        // The flag is set and the fields are filled before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio468824 this$0;
    final AudioItem val$a;

    Audio468824$18(Audio468824 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
