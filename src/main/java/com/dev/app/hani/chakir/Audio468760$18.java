package com.dev.app.hani.chakir;

final class Audio468760$18 implements Runnable {
  final Audio468760 this$0;
  
  final AudioItem val$item;
  
  Audio468760$18(Audio468760 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.refreshTrackInfoView();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Clears every field except title and description so no earlier track's details remain when
    // dialog 2 opens.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
