/*
 * Turns one SHOUTcast /7.html status line into six counters and a song title; a shared empty
 * instance stands for no info.
 */
package com.dev.app.hani.chakir;

import android.text.Html;

/**
 * What a SHOUTcast server reports on its /7.html page:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
final class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	/**
	 * The one instance that stands for "no info"; callers compare it by identity.
	 */
	static TrackInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * @return the values of the page, or null when it is not a /7.html line
	 */
	static TrackInfo parse(String page) {
		// fromHtml drops the tags and decodes entities, and the limit of 7 keeps commas inside the
		// title, so "3,1,9,100,2,128,A, B" gives the title "A, B".
		String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
		// Six fields with no title are accepted and leave the title empty.
		if (values.length < 6) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		// A single counter that is not a plain integer makes the whole line invalid.
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.status = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if (values.length == 7) {
			info.songTitle = values[6].trim();
		}
		return info;
	}
}
