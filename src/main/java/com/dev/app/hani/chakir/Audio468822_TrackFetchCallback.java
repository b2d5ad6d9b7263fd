/*
 * Fetcher callback bound to one item of an Audio468822 screen. A successful fetch is handed to
 * showTrackInfo with that item, while an error may record the failing stream uri.
 */
package com.dev.app.hani.chakir;

final class Audio468822_TrackFetchCallback implements Fetcher.Callback {
  final Audio468822 audio;
  final AudioItem item;

  Audio468822_TrackFetchCallback(Audio468822 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo) {
    this.audio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String uri, int code) {
    // Only a missing or unreadable /7.html page records the uri in lastBadStreamUri. Other codes are ignored.
    if (code == Fetcher.NOT_FOUND || code == Fetcher.NOT_7_HTML) {
      this.audio.lastBadStreamUri = uri;
    }
  }
}
