/*
 * Callback for a stream-metadata Fetcher started for one item on an Audio468760 screen. Results go
 * to showTrackInfo together with that item, and errors can only change lastBadStreamUri.
 */
package com.dev.app.hani.chakir;

final class Audio468760_TrackFetchCallback implements Fetcher.Callback {
  final Audio468760 activity;
  final AudioItem item;
  
  Audio468760_TrackFetchCallback(Audio468760 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String uri, int code) {
    // Only a missing or unreadable /7.html page keeps the stream uri in lastBadStreamUri; other failure codes are ignored.
    if (code != Fetcher.NOT_FOUND && code != Fetcher.NOT_7_HTML) {
      return;
    }
    this.activity.lastBadStreamUri = uri;
  }
  
  @Override
  public final void onResult(TrackInfo trackInfo) {
    // The item is the one captured at construction, not whichever row the screen has selected
    // since.
    this.activity.showTrackInfo(this.item, trackInfo);
  }
}
