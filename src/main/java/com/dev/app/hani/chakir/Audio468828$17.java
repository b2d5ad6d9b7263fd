package com.dev.app.hani.chakir;

final class Audio468828$17 implements InfoCallback {
	final com.dev.app.hani.chakir.Audio468828 this$0;
	final com.dev.app.hani.chakir.AudioItem val$item;

	Audio468828$17(com.dev.app.hani.chakir.Audio468828 activity, com.dev.app.hani.chakir.AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	/**
	 * Closes dialog 3 and opens dialog 2 filled with the item's title and description plus any
	 * metadata.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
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
