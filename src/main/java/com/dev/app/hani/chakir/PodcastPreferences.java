/*
 * Always answers STREAM and reads nothing from the context, so every caller takes the streaming
 * path.
 */
package com.dev.app.hani.chakir;

import android.content.Context;

/**
 * How the listener wants tracks played. The app has one way: streaming through AudioService.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
