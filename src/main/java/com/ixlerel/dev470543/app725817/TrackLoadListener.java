package com.ixlerel.dev470543.app725817;

/**
 * Forwards track load results for one item to the player activity.
 */
final class TrackLoadListener implements TrackLoader.LoadListener {
    final Audioplayer_1588816377_8077995459 player;
    final AudioItem item;

    TrackLoadListener(Audioplayer_1588816377_8077995459 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
        player.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are dropped without
        // notice.
        if (errorCode == -3 || errorCode == -1) {
            player.lastBadHtml = html;
        }
    }
}
