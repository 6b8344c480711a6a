package com.dalrovik.rayvnny;

/** How tracks are played; the app streams them with the playback service. */
public enum PlayerType {
    /**
     * The only player type; getPlayerType always returns it.
     */
    STREAM
}
