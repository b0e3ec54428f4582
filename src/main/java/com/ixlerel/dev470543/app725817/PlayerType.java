package com.ixlerel.dev470543.app725817;

/**
 * How the player plays its tracks.
 */
public enum PlayerType {
    /**
     * The only type, and the fallback when the preferences store none.
     */
    STREAM
}
