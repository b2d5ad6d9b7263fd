package com.dev.app.hani.chakir;

final class Audio468822_TrackMetadataCallback implements InfoCallback {
  final Audio468822 audio;
  final AudioItem item;

  Audio468822_TrackMetadataCallback(Audio468822 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata m) {
    this.audio.removeDialog(3);
    Audio468822.clearTrackInfo(this.audio);
    this.audio.trackInfoTitle = m != null && m.title != null && m.title.length() > 0 ? m.title : this.item.title;
    if (m != null) {
      this.audio.trackInfoArtist = m.artist;
      this.audio.trackInfoAlbum = m.album;
      this.audio.trackInfoYear = m.year;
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
