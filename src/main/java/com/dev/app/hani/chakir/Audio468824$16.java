package com.dev.app.hani.chakir;

final class Audio468824$16 implements Fetcher.Callback
{
    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // The fetched track info is passed on together with the item this callback was created
        // for.
        this$0.showTrackInfo(val$a, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message text in lastBadHtml. Every other code is ignored.
        switch (i)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
        }
    }

    final Audio468824 this$0;
    final AudioItem val$a;

    Audio468824$16(Audio468824 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
