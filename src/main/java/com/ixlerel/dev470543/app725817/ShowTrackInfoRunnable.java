package com.ixlerel.dev470543.app725817;

/**
 * Shows the info dialog with only the item's title and description, leaving the other fields
 * blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    ShowTrackInfoRunnable(AudioplayerActivity audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first; the info fields must be set before dialog 2 is shown.
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        AudioplayerActivity.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoShoutcast = "";
        player.infoDescription = item.description;
        AudioplayerActivity.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
