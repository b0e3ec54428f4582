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
    public final void onLoadError(String error, int result) {
        // Only the results -3 and -1 keep the error message on the activity; any other result
        // leaves the earlier value in place.
        if (result == -3 || result == -1) {
            this.activity.lastBadHtml = error;
        }
    }
}
