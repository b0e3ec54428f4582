package com.ixlerel.dev470543.app725817;

/**
 * The seven values of a SHOUTcast v1 status page (/7.html) of a live stream.
 */
final class LoadResult {
    /**
     * One shared instance, so that empty() always returns the same object and identity comparison
     * works.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source feeds the stream, else 0. */
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String streamTitle;

    /**
     * Arguments come in the order the status page lists its values, with the song title last.
     */
    LoadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one result that stands for "no status": callers compare with it by identity.
     */
    static LoadResult empty() {
        // A result built elsewhere with the same zero values is not treated as empty, since
        // callers compare by identity.
        return EMPTY;
    }

    /**
     * The song now playing; "" when the server sends none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
