/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; no other
 * activity state is changed.
 */
package com.ixlerel.dev470543.app725817;

import android.widget.Toast;

final class Audioplayer_1588816367_ca1f500366$19 implements Runnable {
    Audioplayer_1588816367_ca1f500366$19 (Audioplayer_1588816377_8077995459 activity) {
        this.outer = activity;
    }
            final Audioplayer_1588816377_8077995459 outer;

    @Override
    public final void run () {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
