package com.ixlerel.dev470543.app725817;

/**
 * Receives the tags of a track on the UI thread; null when they could not be read.
 */
interface TrackInfoListener {
    /**
     * When trackInfo is null, the tags could not be read; check for null before reading its
     * fields.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
