/*
 * Callback that fills the Audio468827 track-info fields from tag metadata for one item. The title
 * always comes from the item, never from the tags, and artist, album and year come from the
 * metadata or are emptied when it is null.
 */
package com.dev.app.hani.chakir;

final class Audio468827_TrackMetadataCallback implements InfoCallback {
   Audio468827_TrackMetadataCallback(Audio468827 owner, AudioItem audioItem) {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      // Dialog 3 is removed first, then the track fields are filled, then dialog 2 is shown.
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      this.owner.trackInfoTitle = this.audioItem.title;
      if(metadata != null) {
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoYear = metadata.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.audioItem.description;
      this.owner.resetTrackInfoScroll();
      this.owner.showingTrackInfo = true;
      // Loading is marked finished only after every field is set, right before dialog 2 opens.
      this.owner.finishTrackInfoLoading();
      this.owner.showDialog(2);
   }

   final Audio468827 owner;
   final AudioItem audioItem;
}
