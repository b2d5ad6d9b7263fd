/*
 * Receives tag metadata for one item on an Audio468759 screen and copies it into the screen's
 * shared track-info fields. The title and description always come from the item, and artist, album
 * and year come from the metadata when there is any. The progress dialog is removed, the loading
 * state is cleared, and then the info dialog is shown with showingTrackInfo already set.
 */
package com.dev.app.hani.chakir;

final class Audio468759_TrackMetadataCallback implements InfoCallback {
    final Audio468759 outer;

	final AudioItem item;

	Audio468759_TrackMetadataCallback(Audio468759 act, AudioItem item) {
		this.outer = act;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		// The fields are set after clearing, so clearTrackInfo cannot wipe them.
		outer.removeDialog(Audio468759.DIALOG_TRACK_INFO_PROGRESS);
		// Clear track info
		Audio468759.clearTrackInfo(outer);
		// Store title and metadata, and show them
		outer.trackInfoTitle = item.title;
		if ( info != null ) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// With no metadata, fields become empty strings rather than null.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio468759.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// The request is over: no loader and no pending item are left.
		Audio468759.finishTrackInfoLoading(outer);
		outer.showDialog(Audio468759.DIALOG_TRACK_INFO);
	}
}
