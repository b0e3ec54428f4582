/*
 * Drives each launcher screen end to end against StandInServer: it waits for the screen's list,
 * clicks the first row, waits for playback, then prints the toolbar title, each row's title and
 * description, and the now-playing title and times. The host and then the server are closed in
 * finally, even when a wait or lookup fails.
 */
package com.ixlerel.dev470543.app725817;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app under Robolectric, its host (README: mvn -q test -Dtest=StartApp): with the
 * stand-in server running, it launches each LAUNCHER activity of the manifest as Android does,
 * taps the first track and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(new File("stubs/www"));
        AppHost host = new AppHost();
        try {
            host.device();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            // Asks the package manager for activities matching MAIN plus LAUNCHER in this app's
            // package, then opens each one by its class name.
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
                Activity screen = host.open(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
                // The click below needs a row at position 0, so this waits for an adapter with at
                // least one item.
                host.runUntil(() -> AppHost.list(screen).getAdapter() != null && AppHost.list(screen).getAdapter().getItemCount() > 0);
                AppHost.list(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
                // Rows and the now-playing views are read only after the player reports that it is
                // playing.
                host.runUntil(() -> host.player().isPlaying());
                RecyclerView list = AppHost.list(screen);
                System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                    System.out.println("  " + text(row.itemView.findViewById(R.id.row_title))
                            + " - " + text(row.itemView.findViewById(R.id.row_description)));
                }
                System.out.println("now playing: " + text(screen.findViewById(R.id.track_title))
                        + "  " + text(screen.findViewById(R.id.time_current)) + " / " + text(screen.findViewById(R.id.time_total)));
            }
        } finally {
            host.close();
            server.stop();
        }
    }

    /**
     * Casts to TextView, so each id passed must name a text view.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
