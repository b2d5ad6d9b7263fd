package com.dev.app.hani.chakir;

import android.os.AsyncTask;

/**
 * The track-info loaders: each reads in the background and hands its result to a callback on the
 * UI thread, unless it was cancelled.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
