package com.ixlerel.dev470543.app725817;

/**
 * Receives the track info for one item, closes dialog 3 and opens dialog 2 with the details shown.
 */
final class Audioplayer_1588816411_dbab9e992d$17 implements TrackInfoListener {
    final Audioplayer_1588816377_8077995459 activity;
    final AudioItem item;

    Audioplayer_1588816411_dbab9e992d$17(Audioplayer_1588816377_8077995459 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Forgets the finished loader first, so nothing cancels it once its info has arrived.
        this.activity.loaderTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with the item's own title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set only after the fields and view are updated, so anything that checks it reads
        // complete info.
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
