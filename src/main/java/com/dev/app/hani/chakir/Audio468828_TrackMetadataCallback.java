/*
 * Writes fetched metadata, together with the captured item's own title and description, into the
 * activity's shared track-info fields.
 */
package com.dev.app.hani.chakir;

final class Audio468828_TrackMetadataCallback implements InfoCallback {
	final Audio468828 activity;
	final AudioItem item;

	Audio468828_TrackMetadataCallback(Audio468828 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and opens dialog 2 filled with the item's title and description plus any
	 * metadata.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// With null metadata, artist, album and year are set to empty strings, so those fields are
		// always assigned, never left from an earlier item.
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		// Called only after every field is set, and showDialog(2) comes last, so both run with the
		// complete values already in place.
		this.activity.finishTrackInfoLoading();
		this.activity.showDialog(2);
	}
}
