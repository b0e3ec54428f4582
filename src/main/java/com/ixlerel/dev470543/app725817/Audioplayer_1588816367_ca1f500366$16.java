/*
 * A load listener bound to one activity and one audio item: a result is passed with the item to
 * the activity's showTrackInfo, while a NOT_A_PAGE or BAD_HTML error stores the failing uri in the
 * activity's lastBadHtml and other errors are ignored.
 */
package com.ixlerel.dev470543.app725817;

final class Audioplayer_1588816367_ca1f500366$16 implements TrackLoader.LoadListener {
    Audioplayer_1588816367_ca1f500366$16 (Audioplayer_1588816377_8077995459 activity,
                 AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    final Audioplayer_1588816377_8077995459 outer;
    final AudioItem item;

    @Override
    public final void onLoadResult(LoadResult stats) {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public final void onLoadError(String uri, int errorCode) {
        // Keep the stream uri when the server answered with no status page
        if (errorCode == TrackLoader.NOT_A_PAGE
                || errorCode == TrackLoader.BAD_HTML) {
            outer.lastBadHtml = uri;
        }
    }
}
