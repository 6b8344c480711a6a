package com.dalrovik.rayvnny;

/** The tags of a track on this device. */
public class LocalTrackInfo {
    /**
     * The fields start empty, so an unset tag shows as blank rather than null.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
}
