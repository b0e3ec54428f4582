/*
 * Handles the failure case: closes dialog 3 and shows a long toast saying track info could not be
 * fetched, leaving the activity's track-info fields unchanged.
 */
package com.ixlerel.dev470543.app725817;

import android.widget.Toast;

final class Audioplayer_1588816411_dbab9e992d$19 implements Runnable {
    final Audioplayer_1588816377_8077995459 activity;

    Audioplayer_1588816411_dbab9e992d$19(Audioplayer_1588816377_8077995459 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
