package com.dalrovik.rayvnny;

/** Receives the tags of a track on this device; null when it has none. */
public interface LocalTrackInfoListener {
    /**
     * info is null for a track without tags, so implementations must check for it.
     */
    void onLocalTrackInfo(LocalTrackInfo info);
}
