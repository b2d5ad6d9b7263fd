package com.dev.app.hani.chakir;

final class Audio468760$17 implements InfoCallback {
  final Audio468760 this$0;
  final AudioItem val$item;
  
  Audio468760$17(Audio468760 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : this.val$item.title;
    if (metadata != null) {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoView();
    this.this$0.showDialog(2);
  }
}
