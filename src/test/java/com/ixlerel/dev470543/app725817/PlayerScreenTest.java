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
 * The jobs of the two player screens, run as the app joins them: the screens under Robolectric,
 * the services they start and bind run as Android would run them, the stand-in server for http.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private static final String TRACK1 = "http://localhost:18471/track1.mp3";
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> started = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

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
        // As a device would play them: files last a second, the live stream a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.toString().endsWith("/live") ? 60000 : 1000, 0));
        // A fresh process: no cache map is known yet (the map registry is static).
        AudioCacheService.registerCacheMap("audio_cache.dat", new AudioCacheMap());
        // The screens bind both services (the player binds the cache too), and reach them by their binders.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    }

    /** Closes the screens and services, so their receivers leave the shared LocalBroadcastManager. */
    @After
    public void close() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    private <A extends Activity> A open(Class<A> type) {
        ActivityController<A> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        return screen.get();
    }

    @SuppressWarnings("unchecked")
    private <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (S) controller.get();
    }

    /** Runs the main looper and hands every started service its intent, until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists binds among the started services; the screens bind with these.
                if (intent.getAction() == null ? intent.getComponent().getClassName().endsWith(".AudioCacheService")
                        : intent.getAction().endsWith(".audio.action.START")) {
                    continue;
                }
                started.add(intent.getAction());
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type.getName()).withIntent(intent).startCommand(0, i);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String row(Activity activity, int index) {
        View row = list(activity).findViewHolderForAdapterPosition(index).itemView;
        return ((TextView) row.findViewById(R.id.row_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.row_description)).getText();
    }

    /** Long-presses a row and picks the context-menu entry with this title. */
    private void pick(Activity activity, int index, String entry) {
        list(activity).findViewHolderForAdapterPosition(index).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private AudioService player() {
        return service(AudioService.class);
    }

    private Audioplayer_1588816288_9fd8edaab6 bundled() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 activity = open(Audioplayer_1588816288_9fd8edaab6.class);
        // a fresh launch plays the first track
        runUntil(() -> player().isPlaying());
        return activity;
    }

    private Audioplayer_1588816377_8077995459 online() throws Exception {
        final Audioplayer_1588816377_8077995459 activity = open(Audioplayer_1588816377_8077995459.class);
        runUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 5
                && player().isPlaying());
        return activity;
    }

    @Test
    public void screensOpenWithTitleAndRows() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 bundled = bundled();
        assertEquals("Bundled Tracks", ((Toolbar) bundled.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, list(bundled).getAdapter().getItemCount());
        assertEquals("Bundled Track One|The first track that ships with the app.", row(bundled, 0));

        Audioplayer_1588816377_8077995459 online = online();
        assertEquals("Online Audio", ((Toolbar) online.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Stand-in Track One|An audio file on the server.", row(online, 0));
        assertEquals("Episode Two|The second episode.", row(online, 4));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsSwap() throws Exception {
        final Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        runUntil(() -> player().isPlaying() && "bundled2.mp3".equals(player().getCurrentItem().uri));
        assertEquals("Bundled Track Two", text(activity, R.id.track_title));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.VISIBLE, playState(activity, 1));
        assertEquals(View.INVISIBLE, playState(activity, 0));

        pause.performClick();
        runUntil(() -> player().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
    }

    private static int playState(Activity activity, int index) {
        return list(activity).findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.row_play_state).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nextAndPrevious() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        activity.findViewById(R.id.next).performClick();
        runUntil(() -> player().isPlaying() && "bundled2.mp3".equals(player().getCurrentItem().uri));
        activity.findViewById(R.id.prev).performClick();
        runUntil(() -> player().isPlaying() && "bundled1.mp3".equals(player().getCurrentItem().uri));
        assertEquals("Bundled Track One", text(activity, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuAreKeptInPreferences() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        SharedPreferences prefs = app.getSharedPreferences("com.ixlerel.dev470543.app725817.AudioActivity", Context.MODE_PRIVATE);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStreamOnTheOtherScreen() throws Exception {
        Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        // as a device reads the tags from the file: an asset is known by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("bundled1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        pick(activity, 0, "Track info");
        assertEquals("Stand-in Band", text(infoDialog(), R.id.artist_text));

        // the live stream on the other screen: its server's status
        Audioplayer_1588816377_8077995459 online = online();
        pick(online, 2, "Track info");
        assertTrue(text(infoDialog(), R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(infoDialog(), R.id.title_text).endsWith("Stand-in Live"));
    }

    /** The track-info dialog, once it shows. */
    private android.app.Dialog infoDialog() throws Exception {
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audioplayer_1588816288_9fd8edaab6 activity = bundled();
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(activity, 0, "Set as ringtone");
        // the app asks to be let write the settings; the user agrees and grants it
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        runUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
    }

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
        final File saved = app.getFileStreamPath("Audioplayer_1588816377_8077995459_playlist.json");
        assertTrue(saved.delete());
        started.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runUntil(() -> saved.exists());
        assertTrue(started.get(0).endsWith("action.EXPAND"));

        screens.remove(0).pause().stop().destroy();
        started.clear();
        final Audioplayer_1588816377_8077995459 restarted = open(Audioplayer_1588816377_8077995459.class);
        runUntil(() -> list(restarted).getAdapter() != null && list(restarted).getAdapter().getItemCount() == 5);
        assertTrue(started.toString().contains("action.LOAD"));
        assertFalse(started.toString().contains("EXPAND"));
    }

    @Test
    public void downloadFromTheContextMenuCachesTheTrackThenItPlaysFromTheFile() throws Exception {
        Audioplayer_1588816377_8077995459 activity = online();
        assertTrue(player().isStreaming());
        pick(activity, 0, "Download and play");
        final AudioCacheService cache = service(AudioCacheService.class);
        runUntil(() -> cache.isCacheReady(TRACK1) && player().isPlaying() && !player().isStreaming());
        assertTrue(new File(cache.getCachedFilePath(TRACK1)).exists());
        assertEquals(TRACK1, player().getCurrentItem().uri);
    }
}
