/*
 * Callback that turns tag metadata for one item into the Audio468760 screen's track-info fields
 * and opens dialog 2 in place of progress dialog 3. Unlike the item-only path, a non-empty tag
 * title replaces the item title.
 */
package com.dev.app.hani.chakir;

final class Audio468760_TrackMetadataCallback implements InfoCallback {
  final Audio468760 activity;
  final AudioItem item;
  
  Audio468760_TrackMetadataCallback(Audio468760 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // Example: tag title "Song" wins over item title "Track 1"; a null metadata, null tag title or
    // empty tag title keeps "Track 1".
    this.activity.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : this.item.title;
    if (metadata != null) {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.finishTrackInfoLoading();
    this.activity.showDialog(2);
  }
}
