package com.dalrovik.rayvnny;

/**
 * One track in the download cache: whether a downloaded copy is kept (pinned), where that copy
 * is, the track's cache or playback state, its last download progress and its resume position.
 */
public class CacheItem {

    public enum CacheState {
        /**
         * Mixes download states with playback states. Cache files store these names, so renaming a
         * constant makes older files fail to load.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    public int resumePosition;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
