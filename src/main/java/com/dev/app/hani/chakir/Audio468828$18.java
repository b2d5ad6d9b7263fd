package com.dev.app.hani.chakir;

final class Audio468828$18 implements Runnable {
	final com.dev.app.hani.chakir.Audio468828 this$0;
	final com.dev.app.hani.chakir.AudioItem val$item;

	Audio468828$18(com.dev.app.hani.chakir.Audio468828 activity, com.dev.app.hani.chakir.AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.refreshTrackInfoView();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
