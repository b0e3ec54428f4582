/*
 * Closes the player's dialog 3 and shows a long toast saying track info is unavailable, leaving
 * loaderTask and pendingTrackItem unchanged.
 */
package com.ixlerel.dev470543.app725817;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1588816377_8077995459 player;

    TrackInfoErrorRunnable(Audioplayer_1588816377_8077995459 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
