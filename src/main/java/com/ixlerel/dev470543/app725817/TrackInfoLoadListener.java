package com.ixlerel.dev470543.app725817;

/**
 * Shows the track info dialog for one item once its info has loaded.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
    final AudioplayerActivity player;
    final AudioItem item;

    TrackInfoLoadListener(AudioplayerActivity audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        player.infoTitle = item.title;
        // Null info still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoYear = trackInfo.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoShoutcast = "";
        player.infoDescription = item.description;
        AudioplayerActivity.access$5100(player);
        player.showingTrackInfo = true;
        AudioplayerActivity.access$5500(player);
        player.showDialog(2);
    }
}
