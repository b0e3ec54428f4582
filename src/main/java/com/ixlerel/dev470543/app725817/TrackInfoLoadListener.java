/*
 * Receives the result of a track-info load for one item and fills the player's track-info fields
 * from the item and the result. It then closes dialog 3, clears the loader task and pending item,
 * and opens dialog 2.
 */
package com.ixlerel.dev470543.app725817;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audioplayer_1588816377_8077995459 player;
    final AudioItem item;

    TrackInfoLoadListener(Audioplayer_1588816377_8077995459 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.loaderTask = null;
        player.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; the Shoutcast
        // field is blank in both cases.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.pendingTrackItem = null;
        player.showDialog(2);
    }
}
