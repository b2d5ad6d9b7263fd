package com.dev.app.hani.chakir;

final class Audio468827$16 implements Fetcher.Callback {
   Audio468827$16(Audio468827 owner, AudioItem audioItem) {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void onResult(TrackInfo trackInfo) {
      this.owner.showTrackInfo(this.audioItem, trackInfo);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 record the page text; any other failure code is ignored.
      if(code != -3 && code != -1) {
         return;
      }

      this.owner.lastFailedHtml = html;
   }

   final Audio468827 owner;
   final AudioItem audioItem;
}
