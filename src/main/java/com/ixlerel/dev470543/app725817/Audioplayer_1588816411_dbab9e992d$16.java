package com.ixlerel.dev470543.app725817;

/**
 * Listener for stream stats about one audio item; the activity does the work.
 */
final class Audioplayer_1588816411_dbab9e992d$16 implements TrackLoader.LoadListener {
    final Audioplayer_1588816377_8077995459 activity;
    final AudioItem item;

    Audioplayer_1588816411_dbab9e992d$16(Audioplayer_1588816377_8077995459 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoadResult(LoadResult streamStats) {
        this.activity.showTrackInfo(this.item, streamStats);
    }

    @Override
    public final void onLoadError(String uri, int errorCode) {
        // Only these error codes keep the stream uri on the activity; any other code leaves the
        // earlier value in place.
        if (errorCode == TrackLoader.NOT_A_PAGE || errorCode == TrackLoader.BAD_HTML) {
            this.activity.lastBadHtml = uri;
        }
    }
}
