/*
 * Holds a track's uri, title, description and type, plus an optional artist, album and year, and
 * classifies the uri as an asset path or a network URL. Two items count as the same when their
 * non-null uris and their titles match. It is Parcelable so it can travel in intents and bundles.
 */
package com.dev.app.hani.chakir;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a file in the playlist's asset folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The codes of R.array.*_track_types: "file" (an asset or a remote file), "stream" (a live
	 * stream) and "feed" (an RSS feed whose enclosures become the tracks).
	 */
	public enum TrackType {
		FILE, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromCode(String code) {
			// The code is trimmed and upper-cased with Locale.US, so " stream " gives STREAM on
			// any device locale; an unknown code makes valueOf throw IllegalArgumentException.
			return valueOf(code.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String description;
	public String uri;
	public TrackType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The uri is a path under the playlist's asset folder.
	 */
	public boolean isAsset() {
		return uri != null && !uri.contains("://") && !uri.startsWith("/");
	}

	/**
	 * The uri is a network URL.
	 */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * A placeholder that is the same as no other item.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, "", "", TrackType.FILE);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameItem(b);
	}

	public boolean isSameItem(AudioItem other) {
		// A null uri matches nothing, so empty() never equals any item, not even another empty().
		return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in this order and CREATOR reads them back in the same order; type
		// goes by its enum name and must not be null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
