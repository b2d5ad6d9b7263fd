/*
 * Fetcher callback for one Audio468827 item. Results are shown through showTrackInfo with the
 * captured item, and errors return early unless the code is NOT_FOUND or NOT_7_HTML.
 */
package com.dev.app.hani.chakir;

final class Audio468827_TrackFetchCallback implements Fetcher.Callback {
   Audio468827_TrackFetchCallback(Audio468827 owner, AudioItem audioItem) {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void onResult(TrackInfo trackInfo) {
      this.owner.showTrackInfo(this.audioItem, trackInfo);
   }

   @Override
   public final void onError(String uri, int code) {
      // Only a missing or unreadable /7.html page records the stream uri; any other failure code is ignored.
      if(code != Fetcher.NOT_FOUND && code != Fetcher.NOT_7_HTML) {
         return;
      }

      this.owner.lastBadStreamUri = uri;
   }

   final Audio468827 owner;
   final AudioItem audioItem;
}
