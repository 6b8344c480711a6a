package com.dalrovik.rayvnny;

import android.content.Context;

/** The app's playback settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player tracks are played with: this app streams every track through AudioService. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, so every caller gets the same answer.
        return PlayerType.STREAM;
    }
}
