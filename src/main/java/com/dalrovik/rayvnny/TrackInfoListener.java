package com.dalrovik.rayvnny;

/** Receives a lookup's result on the main thread; TrackInfo.empty() when it found nothing. */
public interface TrackInfoListener {
    /**
     * Compare the argument with TrackInfo.empty() by identity to tell a lookup that found nothing.
     */
    void onPostExecute(TrackInfo trackInfo);
}
