package com.dev.app.hani.chakir;

final class Audio468760$16 implements Fetcher.Callback {
  final Audio468760 this$0;
  final AudioItem val$item;
  
  Audio468760$16(Audio468760 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; other failure codes are ignored.
    if (code != -3 && code != -1) {
      return;
    }
    this.this$0.lastBadHtml = html;
  }
  
  @Override
  public final void onResult(TrackInfo trackInfo) {
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }
}
