package com.dev.app.hani.chakir;

final class Audio468759$18 implements Runnable {
    final /* synthetic */ Audio468759 outer;
	final /* synthetic */ AudioItem item;

	Audio468759$18(Audio468759 act, AudioItem item) {
		this.outer = act;
		this.item = item;
	}

	@Override
	public final void run() {
		// Clear progress dialog
		outer.removeDialog(3);
		// Clear track info
		Audio468759.clearTrackInfo(outer);
		// The request is over: no loader and no pending item are left.
		Audio468759.saveTrackInfoState(outer);
		// Store title and description, with empty metadata
		outer.trackInfoTitle = item.title;
		// Only the item's title and description are shown; metadata fields are empty.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio468759.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
