/*
 * Runnable that displays track info for one Audio468827 item without any metadata. It removes
 * progress dialog 3, clears the shared fields, ends the loading state, fills title and description
 * from the item and opens dialog 2 with showingTrackInfo set.
 */
package com.dev.app.hani.chakir;

final class Audio468827_ShowTrackInfoTask implements Runnable {
   Audio468827_ShowTrackInfoTask(Audio468827 owner, AudioItem audioItem) {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      this.owner.finishTrackInfoLoading();
      // Same result as a missing-metadata callback: title and description come from the item, and
      // the other fields are blanked.
      this.owner.trackInfoTitle = this.audioItem.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.audioItem.description;
      this.owner.resetTrackInfoScroll();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

   final Audio468827 owner;
   final AudioItem audioItem;
}
