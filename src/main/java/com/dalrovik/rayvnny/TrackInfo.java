package com.dalrovik.rayvnny;

/**
 * What a lookup found about a track: the song title, and for a live stream its server's
 * statistics. A lookup that found nothing gives the one empty instance, compared by identity.
 */
public class TrackInfo {
    /**
     * This is the single instance that empty() returns. Callers recognise it by identity, so a new
     * TrackInfo with the same fields does not count as empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * It starts as "", so the empty instance gives a title rather than null.
     */
    String songTitle = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
