package com.dev.app.hani.chakir;

final class Audio468822$16 implements Fetcher.Callback {
  final Audio468822 audio;
  final AudioItem item;

  Audio468822$16(Audio468822 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo) {
    this.audio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int error) {
    // Only errors -3 and -1 record the url in lastBadHtml. Other codes are ignored.
    if (error == -3 || error == -1) {
      this.audio.lastBadHtml = url;
    }
  }
}
