package com.ixlerel.dev470543.app725817;

/**
 * Timeout path: shows dialog 2 with only the item's title and location when no track info arrived
 * in time.
 */
final class Audioplayer_1588816411_dbab9e992d$18 implements Runnable {
    final Audioplayer_1588816411_dbab9e992d activity;
    final AudioItem item;

    Audioplayer_1588816411_dbab9e992d$18(Audioplayer_1588816411_dbab9e992d audioplayer_1588816411_dbab9e992d, AudioItem audioItem) {
        this.activity = audioplayer_1588816411_dbab9e992d;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1588816411_dbab9e992d.cancelTrackInfoTimeout(this.activity);
        // Ends the lookup before filling fields, so a late reply cannot start a second update.
        Audioplayer_1588816411_dbab9e992d.resetTrackInfoLookup(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoExtra = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1588816411_dbab9e992d.updateTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
