/*
 * Runnable for an Audio468760 screen that replaces the track-info progress dialog (id 3) with the
 * track info dialog (id 2), showing only the item's title and description. The loading state is
 * finished first, and showingTrackInfo is set before showDialog(2) is called.
 */
package com.dev.app.hani.chakir;

final class Audio468760_ShowTrackInfoTask implements Runnable {
  final Audio468760 activity;
  
  final AudioItem item;
  
  Audio468760_ShowTrackInfoTask(Audio468760 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.finishTrackInfoLoading();
    this.activity.trackInfoTitle = this.item.title;
    // Clears every field except title and description so no earlier track's details remain when
    // dialog 2 opens.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
