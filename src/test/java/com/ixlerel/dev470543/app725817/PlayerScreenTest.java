/*
 * Drives the two player screens through whole user flows and checks views, preferences, started
 * intents and the player's state. Each test opens a screen through the shared AppHost, acts
 * through clicks, menu items or context-menu entries, and passes conditions to runUntil before
 * checking. A StandInServer serving the stubs/www folder is started once for the class and stopped
 * after the last test, while device and close bracket each test through the host. The bundled and
 * online helpers open a screen and return only once it is ready, and row, pick, playState and
 * infoDialog read or drive its list and dialogs.
 */
package com.ixlerel.dev470543.app725817;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the two player screens do, run as in the app: the screens under Robolectric,
 * the services they start and bind run as Android would run them, the stand-in server for http.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * URL of the first online track, which the share text, the cache lookups and the player's
     * current item are all compared with.
     */
    private static final String TRACK1 = "http://localhost:18471/track1.mp3";
    /**
     * Static because the class-level setup and teardown methods that start and stop it are static.
     */
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so each test gets a host of its own.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(new File("stubs/www"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void device() {
        host.device();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Joins a row's title and description with a pipe, the form the asserts compare with;
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, which would
     * throw here.
     */
    private static String row(Activity activity, int index) {
        View row = AppHost.list(activity).findViewHolderForAdapterPosition(index).itemView;
        return ((TextView) row.findViewById(R.id.row_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.row_description)).getText();
    }

    /** Long-presses a row and picks the context-menu entry with this title. */
    private void pick(Activity activity, int index, String entry) {
        // The long press opens the context menu, and the idle lets the menu show before it is read
        // as the latest dialog.
        AppHost.list(activity).findViewHolderForAdapterPosition(index).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu shows as a framework AlertDialog whose list items are MenuItems, matched here
        // by title.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks entry i as a tap would; a null view is passed because only the position
                // is used to pick the entry, and the idle then runs whatever the entry posts.
                menu.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A title that is not on the menu fails the test instead of letting it go on with nothing
        // picked.
        throw new AssertionError("no entry " + entry);
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }


    /**
     * Opens the bundled screen and waits until the player reports playing, so every test that
     * starts here begins with playback running.
     */
    private Audioplayer_1588816288_9fd8edaab6 bundled() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 activity = host.open(Audioplayer_1588816288_9fd8edaab6.class);
        // a fresh launch plays the first track
        host.runUntil(() -> host.player().isPlaying());
        return activity;
    }

    /**
     * The adapter is null until the feed arrives, hence the null check before the count; the
     * screen is ready when all five rows are there and the player is playing.
     */
    private Audioplayer_1588816377_8077995459 online() throws Exception {
        final Audioplayer_1588816377_8077995459 activity = host.open(Audioplayer_1588816377_8077995459.class);
        host.runUntil(() -> AppHost.list(activity).getAdapter() != null && AppHost.list(activity).getAdapter().getItemCount() == 5
                && host.player().isPlaying());
        return activity;
    }

    /**
     * Both screens are opened in one test, so the online screen opens while bundled playback runs;
     * row 4 is the last of the five online rows.
     */
    @Test
    public void screensOpenWithTitleAndRows() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 bundled = bundled();
        assertEquals("Bundled Tracks", ((Toolbar) bundled.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, AppHost.list(bundled).getAdapter().getItemCount());
        assertEquals("Bundled Track One|The first track that ships with the app.", row(bundled, 0));

        Audioplayer_1588816377_8077995459 online = online();
        assertEquals("Online Audio", ((Toolbar) online.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Stand-in Track One|An audio file on the server.", row(online, 0));
        assertEquals("Episode Two|The second episode.", row(online, 4));
    }

    /**
     * Row 1 is the second bundled track. The wait checks its uri, so the asserts that follow see
     * the controls of the new track and not the old one.
     */
    @Test
    public void tappingARowPlaysItAndTheControlsSwap() throws Exception {
        final Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        AppHost.list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runUntil(() -> host.player().isPlaying() && "bundled2.mp3".equals(host.player().getCurrentItem().uri));
        assertEquals("Bundled Track Two", text(activity, R.id.track_title));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.VISIBLE, playState(activity, 1));
        // The row that is not playing keeps its marker INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, playState(activity, 0));

        pause.performClick();
        // Waiting on isPaused before checking means the control swap back is checked once the
        // pause has taken effect.
        host.runUntil(() -> host.player().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
    }

    private static int playState(Activity activity, int index) {
        return AppHost.list(activity).findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.row_play_state).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each wait pins both the playing state and the uri, so prev is clicked only after next has
     * taken effect.
     */
    @Test
    public void nextAndPrevious() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        activity.findViewById(R.id.next).performClick();
        host.runUntil(() -> host.player().isPlaying() && "bundled2.mp3".equals(host.player().getCurrentItem().uri));
        activity.findViewById(R.id.prev).performClick();
        host.runUntil(() -> host.player().isPlaying() && "bundled1.mp3".equals(host.player().getCurrentItem().uri));
        assertEquals("Bundled Track One", text(activity, R.id.track_title));
    }

    /**
     * Playback moved to the second bundled track must stay there when the online screen opens and
     * when the bundled screen is opened again.
     */
    @Test
    public void aFreshLaunchLeavesRunningPlaybackAlone() throws Exception {
        bundled().findViewById(R.id.next).performClick();
        host.runUntil(() -> host.player().isPlaying() && "bundled2.mp3".equals(host.player().getCurrentItem().uri));

        online();
        assertEquals("bundled2.mp3", host.player().getCurrentItem().uri);
        host.open(Audioplayer_1588816288_9fd8edaab6.class);
        // runUntil with a condition that is already true is passed before the second check.
        host.runUntil(() -> true);
        assertEquals("bundled2.mp3", host.player().getCurrentItem().uri);
    }

    /**
     * The modes are stored in the preferences file named after AudioActivity. Each indicator click
     * writes the new mode at once, and the repeat mode also reaches the player.
     */
    @Test
    public void shuffleAndRepeatButtonsAndMenuAreKeptInPreferences() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        SharedPreferences prefs = app.getSharedPreferences("com.ixlerel.dev470543.app725817.AudioActivity", Context.MODE_PRIVATE);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player().getRepeatMode());

        // The options menu sets a mode directly instead of stepping through modes, so after the
        // indicators gave SHUFFLE and ONE_TRACK, these two clicks give ALL_TRACKS and SEQUENTIAL.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStreamOnTheOtherScreen() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        // as a device reads the tags from the file: an asset is known by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Once every descriptor is mapped to its offset, the asset's start offset is what marks
        // this file, so the artist is registered under the data source the app builds when it
        // opens the same asset.
        AssetFileDescriptor afd = app.getAssets().openFd("bundled1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        pick(activity, 0, "Track info");
        assertEquals("Stand-in Band", text(infoDialog(), R.id.artist_text));

        // the live stream on the other screen: its server's status
        Audioplayer_1588816377_8077995459 online = online();
        // On the online screen, row 2 is the live stream. Its dialog shows the bitrate line built
        // from the metadata_bitrate string with 128, and a title ending in the stream's name.
        pick(online, 2, "Track info");
        assertTrue(text(infoDialog(), R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(infoDialog(), R.id.title_text).endsWith("Stand-in Live"));
    }

    /** The track-info dialog, once it shows. */
    private android.app.Dialog infoDialog() throws Exception {
        // Only an appcompat AlertDialog that is showing counts, which sets the info dialog apart
        // from the framework AlertDialog that the context menu uses.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAfterThePermissionFlow() throws Exception {
        // Mounted external storage is set before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        // The write-settings op is denied before the entry is picked, so the screen has to take
        // its request flow.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(activity, 0, "Set as ringtone");
        // the app asks to be let write the settings; the user agrees and grants it
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the system's write-settings screen. Its intent is kept so the
        // result can be sent back with receiveResult after the op is switched to allowed.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission does not call the activity by itself, so the test calls
        // onRequestPermissionsResult with the request code the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The ringtone counts as set once the system RINGTONE setting is no longer null.
        host.runUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
    }

    /**
     * The shared text is the current track's title followed by its URL, here the first online
     * track.
     */
    @Test
    public void shareSendsItsText() throws Exception {
        Audioplayer_1588816377_8077995459 activity = online();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Stand-in Track One " + TRACK1, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAndSavesItAndARestartLoadsIt() throws Exception {
        final Audioplayer_1588816377_8077995459 activity = online();
        // The delete must succeed, which shows that opening the screen had saved the feed; its
        // return then proves that the refresh saved it again.
        final File saved = app.getFileStreamPath("Audioplayer_1588816377_8077995459_playlist.json");
        assertTrue(saved.delete());
        // Cleared so that index 0 is the first intent started by the refresh.
        host.started.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.runUntil(() -> saved.exists());
        assertTrue(host.started.get(0).endsWith("action.EXPAND"));

        // The first open screen is taken off the host's list and run through pause, stop and
        // destroy, so the next open is a fresh start.
        host.screens.remove(0).pause().stop().destroy();
        host.started.clear();
        final Audioplayer_1588816377_8077995459 restarted = host.open(Audioplayer_1588816377_8077995459.class);
        host.runUntil(() -> AppHost.list(restarted).getAdapter() != null && AppHost.list(restarted).getAdapter().getItemCount() == 5);
        // With the saved file present, a restart loads it and does not expand the feed again.
        assertTrue(host.started.toString().contains("action.LOAD"));
        assertFalse(host.started.toString().contains("EXPAND"));
    }

    /**
     * The track streams at first. After the cache reports it ready, the same URL plays again, no
     * longer streamed, and the cached file exists on disk.
     */
    @Test
    public void downloadFromTheContextMenuCachesTheTrackThenItPlaysFromTheFile() throws Exception {
        Audioplayer_1588816377_8077995459 activity = online();
        assertTrue(host.player().isStreaming());
        pick(activity, 0, "Download and play");
        final AudioCacheService cache = host.service(AudioCacheService.class);
        host.runUntil(() -> cache.isCacheReady(TRACK1) && host.player().isPlaying() && !host.player().isStreaming());
        assertTrue(new File(cache.getCachedFilePath(TRACK1)).exists());
        assertEquals(TRACK1, host.player().getCurrentItem().uri);
    }
}
