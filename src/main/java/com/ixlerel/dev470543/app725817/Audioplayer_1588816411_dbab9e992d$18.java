/*
 * Clears dialog 3 and the activity's pending loader and item, then fills the activity's track-info
 * fields so that dialog 2 opens with the item's title and description and every other field empty.
 */
package com.ixlerel.dev470543.app725817;

/**
 * Fallback path: shows dialog 2 with only the item's title and description when no track info is
 * to be had.
 */
final class Audioplayer_1588816411_dbab9e992d$18 implements Runnable {
    final Audioplayer_1588816377_8077995459 activity;
    final AudioItem item;

    Audioplayer_1588816411_dbab9e992d$18(Audioplayer_1588816377_8077995459 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.loaderTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), the same order the loaded-info listener uses.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
