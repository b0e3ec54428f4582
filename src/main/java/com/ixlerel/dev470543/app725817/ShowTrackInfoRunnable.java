/*
 * Shows track information for an item using only its own title and description. It closes dialog
 * 3, clears the player's loader task and pending item, blanks artist, album, year and Shoutcast,
 * resets the scroll to the top, and opens dialog 2.
 */
package com.ixlerel.dev470543.app725817;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1588816377_8077995459 player;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1588816377_8077995459 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.loaderTask = null;
        player.pendingTrackItem = null;
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
