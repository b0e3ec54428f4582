/*
 * Runs each of the five screens' playlist manager services through the same series of actions and
 * checks the local broadcasts each one sends back. check registers one receiver for a manager's
 * five broadcast actions and builds the service. It then sends EXPAND, LOAD under several
 * conditions, SAVE and CANCEL in that order, since the LOAD steps read the file that EXPAND saved.
 * send starts an intent as the system would and polls the main looper until enough broadcasts have
 * arrived.
 */
package com.ixlerel.dev470543.app725817;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix across all managers, while action names carry the screen's own
     * prefix.
     */
    private static final String EXTRA = "com.ixlerel.dev470543.app725817.PlaylistManager.extra.";
    /**
     * Path given to the empty playlist before expanding, and expected back as the PLAYLIST_ID
     * extra.
     */
    private static final String PATH = "Audioplayer_1588816377_8077995459/playlist_2";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread when the looper idles, and cleared by each send.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Test
    public void eachManagerAnswersEachActionWithItsBroadcast() throws Exception {
        // Started around all five checks and stopped in the finally block even when one check
        // fails.
        StandInServer server = StandInServer.start(new File("stubs/www"));
        try {
            check(Audioplayer_1588816288_9fd8edaab6_PlaylistManager.class, "Audioplayer_1588816288_9fd8edaab6");
            check(Audioplayer_1588816367_ca1f500366_PlaylistManager.class, "Audioplayer_1588816367_ca1f500366");
            check(Audioplayer_1588816377_8077995459_PlaylistManager.class, "Audioplayer_1588816377_8077995459");
            check(Audioplayer_1588816394_ca3e596d71_PlaylistManager.class, "Audioplayer_1588816394_ca3e596d71");
            check(Audioplayer_1588816411_dbab9e992d_PlaylistManager.class, "Audioplayer_1588816411_dbab9e992d");
        } finally {
            server.stop();
        }
    }

    private void check(Class<? extends IntentService> manager, String screen) throws Exception {
        // Actions and broadcasts are named under the screen's class name, for example the given
        // screen name plus ".PlaylistManager.action.LOAD".
        String prefix = "com.ixlerel.dev470543.app725817." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The service is only created; send then calls onStartCommand directly on the created
        // instance.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager).create();
        String file = screen + "_playlist.json";

        // As the online screen's expandPlaylist: an empty list with the screen's path, then EXPAND and save.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = PATH;
        // The method is invoked with a null target, so it is a static of each manager class,
        // reached by reflection because the check is shared across the five manager types.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, builder.build());
        Intent expand = new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1588816377_8077995459_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1588816377_8077995459_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588816377_8077995459_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1588816377_8077995459_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Expanding with a save gives two broadcasts: the first names the path as its playlist id
        // and the second reports the save.
        assertEquals(PATH, send(controller, expand, 2).get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals(5, expanded.size());
        assertEquals("Stand-in Podcast", expanded.title);
        // The status is kept in preferences named by the prefix without its trailing dot.
        assertEquals(PlaylistStatus.SAVED.name(), context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", null));

        Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", send(controller, load, 1).get(0).getAction());
        // The 5 ms sleep makes the saved file older than the 1 ms maximum age set next, so the
        // same load now reports STALE.
        Thread.sleep(5);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(PlaylistStatus.STALE.name(), send(controller, load, 1).get(0).getStringExtra(EXTRA + "STATUS"));
        // Extras add up on the same intent, so the maximum age still applies while a file that
        // does not exist gives NOT_FOUND.
        load.putExtra(EXTRA + "FILENAME", "none.json");
        assertEquals(PlaylistStatus.NOT_FOUND.name(), send(controller, load, 1).get(0).getStringExtra(EXTRA + "STATUS"));
        // a file that is not a saved playlist
        Files.write(context.getFileStreamPath("broken.json").toPath(), "x".getBytes());
        // The one-byte file cannot be read as a saved playlist, which gives ERROR_LOADING.
        load.putExtra(EXTRA + "FILENAME", "broken.json");
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), send(controller, load, 1).get(0).getStringExtra(EXTRA + "STATUS"));

        Intent save = new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", send(controller, save, 1).get(0).getAction());

        // A cancel is acted on at once and stays in force for this instance.
        send(controller, new Intent(prefix + "action.CANCEL"), 0);
        // The cancel is sent expecting no broadcast. The same expand that succeeded earlier now
        // fails with CANCELLED_EXPANDING and still names a playlist.
        Intent error = send(controller, expand, 1).get(0);
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertNotNull(error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Unregistered so that the next check registers the shared receiver again, with only its
        // own screen's actions.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Starts the intent as Android does and waits for the worker thread's broadcasts. */
    private List<Intent> send(IntentServiceController<? extends IntentService> controller, Intent intent, int expected)
            throws InterruptedException {
        // Clearing first lets each call return only the broadcasts caused by this intent.
        received.clear();
        // On an IntentService, onStartCommand queues the intent for the worker thread as a system
        // start would; start id 1 is reused every time.
        controller.get().onStartCommand(intent, 0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for up to ten seconds, idling the main looper each round because
        // LocalBroadcastManager delivers on the main thread.
        while (received.size() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At least the expected count, not exactly: extra broadcasts are allowed, and callers read
        // from index 0.
        assertTrue(received.size() >= expected);
        return received;
    }
}
