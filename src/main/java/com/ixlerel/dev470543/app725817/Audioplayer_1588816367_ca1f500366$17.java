/*
 * Fills the activity's track-info fields when the info arrives and switches from dialog 3 to
 * dialog 2, clearing loaderTask and pendingTrackItem. The title and description always come from
 * the item; artist, album and year come from the result.
 */
package com.ixlerel.dev470543.app725817;

final class Audioplayer_1588816367_ca1f500366$17 implements TrackInfoListener {
    Audioplayer_1588816367_ca1f500366$17(Audioplayer_1588816377_8077995459 activity,
                 AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
            final Audioplayer_1588816377_8077995459 outer;
            final AudioItem item;

    @Override
    public final void onTrackInfoLoaded (TrackInfo result) {
        outer.removeDialog(3);
        outer.loaderTask = null;
        outer.trackInfoTitle = item.title;
        // With a null result the three fields become empty strings, so dialog 2 still opens with
        // only the item's title and description.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset so the new info is shown from the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
