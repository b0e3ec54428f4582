/*
 * Shows the track-info dialog without fetched details: closes dialog 3, clears loaderTask and
 * pendingTrackItem, takes title and description from the item, blanks artist, album, year and the
 * shoutcast field, resets the scroll, marks the info as showing and opens dialog 2.
 */
package com.ixlerel.dev470543.app725817;

final class Audioplayer_1588816367_ca1f500366$18 implements Runnable {
    Audioplayer_1588816367_ca1f500366$18 (Audioplayer_1588816377_8077995459 activity,
                 AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
            final Audioplayer_1588816377_8077995459 outer;
            final AudioItem item;

    @Override
    public final void run () {
        outer.removeDialog(3);
        outer.loaderTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
