/*
 * Runnable that closes the track-info progress dialog on an Audio468759 screen and opens the track
 * info dialog using only the item's own title and description. It resets the screen's shared
 * track-info fields and loading state first, then sets showingTrackInfo before showDialog so the
 * dialog is filled from those fields.
 */
package com.dev.app.hani.chakir;

final class Audio468759_ShowTrackInfoTask implements Runnable {
    final Audio468759 outer;
	final AudioItem item;

	Audio468759_ShowTrackInfoTask(Audio468759 act, AudioItem item) {
		this.outer = act;
		this.item = item;
	}

	@Override
	public final void run() {
		// Clear progress dialog
		outer.removeDialog(Audio468759.DIALOG_TRACK_INFO_PROGRESS);
		// Clear track info
		Audio468759.clearTrackInfo(outer);
		// The request is over: no loader and no pending item are left.
		Audio468759.finishTrackInfoLoading(outer);
		// Store title and description, with empty metadata
		outer.trackInfoTitle = item.title;
		// Only the item's title and description are shown; metadata fields are empty.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio468759.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(Audio468759.DIALOG_TRACK_INFO);
	}
}
