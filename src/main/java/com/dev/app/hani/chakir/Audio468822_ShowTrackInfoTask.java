/*
 * Runnable that shows the Audio468822 track info dialog (id 2) from the item alone, after removing
 * progress dialog 3 and clearing the shared fields and loading state. Artist, album, year and
 * shoutcast text are left empty.
 */
package com.dev.app.hani.chakir;

final class Audio468822_ShowTrackInfoTask implements Runnable {
  final Audio468822 audio;
  final AudioItem item;

  Audio468822_ShowTrackInfoTask(Audio468822 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Audio468822.clearTrackInfo(this.audio);
    Audio468822.finishTrackInfoLoading(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio468822.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
