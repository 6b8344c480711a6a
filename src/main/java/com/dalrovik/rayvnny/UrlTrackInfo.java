package com.dalrovik.rayvnny;

/** A live stream's statistics, read from its SHOUTcast server. */
public class UrlTrackInfo extends TrackInfo {
}
