/*
 * Passes the outcome of a track load for one item to the player: a result goes to showTrackInfo
 * along with the item, and a not-a-page or bad-HTML error stores the failing uri in lastBadHtml.
 */
package com.ixlerel.dev470543.app725817;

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
    public final void onLoadError(String uri, int errorCode) {
        // Only these error codes keep the stream uri; other errors are dropped without notice.
        if (errorCode == TrackLoader.NOT_A_PAGE || errorCode == TrackLoader.BAD_HTML) {
            player.lastBadHtml = uri;
        }
    }
}
