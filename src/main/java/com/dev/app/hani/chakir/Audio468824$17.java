package com.dev.app.hani.chakir;

final class Audio468824$17 implements InfoCallback
{
    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // The title comes from the tags when they have one, else from the item; the description
        // always comes from the item.
        this$0.trackInfoTitle = trackmetadata != null && trackmetadata.title != null && trackmetadata.title.length() > 0 ? trackmetadata.title : val$a.title;
        // Null metadata blanks artist, album and year, so values from a previously shown track do
        // not carry over.
        if(trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        // The flag is set before showDialog(2), so the dialog is built with the fields already
        // filled.
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoView();
        this$0.showDialog(2);
    }

    final Audio468824 this$0;
    final AudioItem val$a;

    Audio468824$17(Audio468824 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
