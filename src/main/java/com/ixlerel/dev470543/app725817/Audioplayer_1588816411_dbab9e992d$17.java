package com.ixlerel.dev470543.app725817;

/**
 * Receives the track info for one item, closes dialog 3 and opens dialog 2 with the details shown.
 */
final class Audioplayer_1588816411_dbab9e992d$17 implements TrackInfoListener {
    final Audioplayer_1588816411_dbab9e992d activity;
    final AudioItem item;

    Audioplayer_1588816411_dbab9e992d$17(Audioplayer_1588816411_dbab9e992d audioplayer_1588816411_dbab9e992d, AudioItem audioItem) {
        this.activity = audioplayer_1588816411_dbab9e992d;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Stops the timeout first so it cannot fire after the real info arrives and overwrite
        // these fields with empty ones.
        Audioplayer_1588816411_dbab9e992d.cancelTrackInfoTimeout(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result still opens dialog 2, with the item's own title and location and empty
        // artist, album and comment.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoComment = trackInfo.comment;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoComment = "";
        }
        this.activity.infoExtra = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1588816411_dbab9e992d.updateTrackInfo(this.activity);
        // Set only after the fields and view are updated, so anything that checks it reads
        // complete info.
        this.activity.trackInfoReady = true;
        Audioplayer_1588816411_dbab9e992d.resetTrackInfoLookup(this.activity);
        this.activity.showDialog(2);
    }
}
