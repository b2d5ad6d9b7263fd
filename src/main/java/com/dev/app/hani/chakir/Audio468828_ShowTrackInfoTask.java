/*
 * Runnable that swaps dialog 3 for dialog 2 using only the item's title and description, with
 * artist, album, year and shoutcast set to empty strings instead of fetched values.
 */
package com.dev.app.hani.chakir;

final class Audio468828_ShowTrackInfoTask implements Runnable {
	final Audio468828 activity;
	final AudioItem item;

	Audio468828_ShowTrackInfoTask(Audio468828 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.finishTrackInfoLoading();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		// The flag is already true by the time showDialog(2) runs.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
