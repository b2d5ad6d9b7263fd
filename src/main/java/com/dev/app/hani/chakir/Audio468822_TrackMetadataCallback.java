/*
 * Callback that fills the Audio468822 track-info fields from tag metadata for one item and swaps
 * progress dialog 3 for info dialog 2. A non-empty tag title wins over the item title, while the
 * description always comes from the item.
 */
package com.dev.app.hani.chakir;

final class Audio468822_TrackMetadataCallback implements InfoCallback {
  final Audio468822 audio;
  final AudioItem item;

  Audio468822_TrackMetadataCallback(Audio468822 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.audio.removeDialog(3);
    Audio468822.clearTrackInfo(this.audio);
    this.audio.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : this.item.title;
    // When metadata is null, artist, album and year are set to empty strings rather than left
    // null.
    if (metadata != null) {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    // The text is rebuilt after every field is set and before dialog 2 is shown.
    Audio468822.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    Audio468822.finishTrackInfoLoading(this.audio);
    this.audio.showDialog(2);
  }
}
