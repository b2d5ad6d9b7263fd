/*
 * Fills the activity's track-info fields from the item's title and description plus the metadata,
 * then shows dialog 2.
 */
package com.dev.app.hani.chakir;

final class Audio468757_TrackMetadataCallback implements InfoCallback {

	final Audio468757 audio;
	final AudioItem item;

	Audio468757_TrackMetadataCallback(Audio468757 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata md) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (md != null) {
			audio.trackInfoArtist = md.artist;
			audio.trackInfoAlbum = md.album;
			audio.trackInfoYear = md.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.finishTrackInfoLoading();
		audio.showDialog(2);
	}

}
