package com.dev.app.hani.chakir;

final class Audio468756_ShowTrackInfoTask implements Runnable {

	final Audio468756 audio;
	final AudioItem item;

	Audio468756_ShowTrackInfoTask(Audio468756 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.finishTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
