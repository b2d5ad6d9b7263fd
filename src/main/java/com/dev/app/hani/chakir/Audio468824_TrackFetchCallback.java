/*
 * Callback for a stream-metadata fetch of one Audio468824 item. onResult forwards the item and the
 * fetched info to showTrackInfo, and onError records the uri only for the two codes in the switch,
 * which has no default branch.
 */
package com.dev.app.hani.chakir;

final class Audio468824_TrackFetchCallback implements Fetcher.Callback
{
    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        // The fetched track info is passed on together with the item this callback was created
        // for.
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only a missing or unreadable /7.html page keeps the stream uri in lastBadStreamUri. Every other code is ignored.
        switch (code)
        {
        case Fetcher.NOT_FOUND:
        case Fetcher.NOT_7_HTML:
            audio.lastBadStreamUri = uri;
            break;
        }
    }

    final Audio468824 audio;
    final AudioItem item;

    Audio468824_TrackFetchCallback(Audio468824 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
