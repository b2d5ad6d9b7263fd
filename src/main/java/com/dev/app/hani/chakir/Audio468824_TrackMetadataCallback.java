/*
 * Callback that receives tag metadata for one Audio468824 item, copies it into the screen's shared
 * track-info fields and replaces progress dialog 3 with info dialog 2. The loading state is
 * finished just before showDialog(2), after all fields are set.
 */
package com.dev.app.hani.chakir;

final class Audio468824_TrackMetadataCallback implements InfoCallback
{
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The title comes from the tags when they have one, else from the item; the description
        // always comes from the item.
        audio.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
        // Null metadata blanks artist, album and year, so values from a previously shown track do
        // not carry over.
        if(metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position is reset so a newly loaded track's info opens at its top.
        audio.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so the dialog is built with the fields already
        // filled.
        audio.showingTrackInfo = true;
        audio.finishTrackInfoLoading();
        audio.showDialog(2);
    }

    /**
     * Both references are fixed at construction, so the callback always reports for the item it
     * was created with.
     */
    final Audio468824 audio;
    final AudioItem item;

    Audio468824_TrackMetadataCallback(Audio468824 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
