/*
 * Drives AudioService by calling onStartCommand directly with play, pause and stop intents, then
 * idling the main looper so the service's posted work and broadcasts run before each assertion. A
 * local-broadcast receiver set up before each test turns every state, track or error broadcast
 * into a short "ACTION extra" string, and takeBroadcasts drains that list, so each step checks
 * only the broadcasts it caused. ShadowMediaPlayer media info gives each track its one-second
 * length, and idleFor on the looper moves the fake clock, and with it the playback position,
 * forward. Every service built through the service helper is destroyed after the test, together
 * with the receiver.
 */
package com.ixlerel.dev470543.app725817;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The tests expect these uris to be what the screen playlist's tracks resolve to: after
     * playing index 1 they compare getCurrentItem().uri with TRACK2, and media info is registered
     * under exactly these strings.
     */
    private static final String TRACK1 = "http://localhost:18471/track1.mp3";
    private static final String TRACK2 = "http://localhost:18471/track2.mp3";
    /**
     * The class the notification's tap intent must open; it is also given to the playlist builder
     * as the owning class.
     */
    private static final String OWNER = "com.ixlerel.dev470543.app725817.Audioplayer_1588816377_8077995459";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as "ACTION extra" strings and emptied by takeBroadcasts after each
     * step.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every controller the service helper builds, kept so tearDown can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        // As a device would: both files play for one second, the live stream runs on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK1), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK2), new MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An IntentFilter matches only if it holds every category the intent carries, so adding
        // CATEGORY_DEFAULT also lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot, so an action ending ".STATE_CHANGED" is
                // recorded as "STATE_CHANGED".
                String name = action.substring(action.lastIndexOf('.') + 1);
                // Checked in the order state, track index, error message; an intent with none of
                // these falls to the last branch and records "null" as its extra.
                if (intent.hasExtra(AudioService.EXTRA_STATE)) {
                    name += " " + intent.getStringExtra(AudioService.EXTRA_STATE);
                } else if (intent.hasExtra(AudioService.EXTRA_TRACK_INDEX)) {
                    name += " " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1);
                } else {
                    name += " " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                }
                broadcasts.add(name);
            }
        };
        // getInstance returns one manager per process, so the receiver hears the service's local
        // broadcasts and stays registered past the test unless tearDown removes it.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** Ends the services and the receiver, which the process-wide broadcast manager would keep. */
    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private <S extends android.app.Service> S service(Class<S> type) {
        // create() runs the service's onCreate before the instance is handed back.
        ServiceController<S> controller = Robolectric.buildService(type).create();
        services.add(controller);
        return controller.get();
    }

    /** The online screen's playlist: track1, track2, the live stream. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audioplayer_1588816377_8077995459/playlist_2";
        builder.ownerClassName = OWNER;
        // fromResources reads four parallel string arrays (files, titles, descriptions, types)
        // indexed by track position.
        return builder.fromResources(context, R.array.Audioplayer_1588816377_8077995459_track_files,
                R.array.Audioplayer_1588816377_8077995459_track_titles,
                R.array.Audioplayer_1588816377_8077995459_track_descriptions,
                R.array.Audioplayer_1588816377_8077995459_track_types).build();
    }

    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves EXTRA_TRACK_INDEX out entirely, as pause and stop send it.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs what the command posted (preparing, completion handlers, broadcasts), so the
        // following takeBroadcasts sees all of it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeBroadcasts() {
        // Copies before clearing, so the returned list is unaffected when the next broadcasts
        // arrive.
        List<String> taken = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    @Test
    public void playsPausesResumesAdvancesAtTheEndAndStops() {
        AudioService service = service(AudioService.class);
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        send(service, AudioService.ACTION_PLAY, 0);
        // The track change comes first, then Preparing, then Playing once the zero-delay prepare
        // completes during the idle.
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), takeBroadcasts());
        assertTrue(service.isPlaying());
        // No cache service is bound in this test, and the http track is expected to play from its
        // uri rather than a file.
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Stand-in Track One", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        // The foreground notification's content intent must reopen the owning screen and flag the
        // launch with fromNotification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // Advances the looper clock by 400 ms, so the position is 400 when the pause arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service, AudioService.ACTION_PAUSE, -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), takeBroadcasts());
        assertEquals(AudioService.PlaybackState.Paused, playlist.state);
        // The Play button (no resume reset) goes on from the pause, without preparing again.
        send(service, AudioService.ACTION_PLAY, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), takeBroadcasts());
        // Still 400: no time passed while paused, and resuming neither rewound nor prepared again.
        assertEquals(400, service.getCurrentPosition());

        // Track one ends: track two follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // 400 + 600 = 1000 ms, the track's length, so completion fires and the service moves on to
        // index 1 and prepares it.
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), takeBroadcasts());
        assertEquals(TRACK2, service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        send(service, AudioService.ACTION_STOP, -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), takeBroadcasts());
        assertTrue(service.isStopped());
        // After a stop the position reads -1 rather than the last playing position.
        assertEquals(-1, service.getCurrentPosition());
        // Stopping leaves the foreground state and also stops the service itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playsAReadyCachedFileInsteadOfStreaming() throws Exception {
        File cached = new File(context.getCacheDir(), "track2.mp3");
        // An empty file is enough: the shadow player plays from the media info registered for its
        // path, not from its bytes.
        new FileOutputStream(cached).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new MediaInfo(1000, 0));
        AudioCacheMap map = new AudioCacheMap();
        // Marks TRACK2 as held in that file and pinned; the map is registered under a name and the
        // cache service is pointed at it.
        map.setFilePath(TRACK2, cached.getAbsolutePath());
        map.setPinned(TRACK2, true);
        AudioCacheService.registerCacheMap("test_cache.dat", map);
        AudioCacheService cacheService = service(AudioCacheService.class);
        cacheService.setCurrentFile("test_cache.dat");
        // Binding the cache service yields a ServiceBinder around this very instance, so the
        // player reaches the same map.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), new ServiceBinder<>(cacheService));

        AudioService service = service(AudioService.class);
        // Idling delivers the bind connection to AudioService before any play command.
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(screenPlaylist());
        send(service, AudioService.ACTION_PLAY, 1);
        assertTrue(service.isPlaying());
        // Index 1 is TRACK2, whose cached file is ready, so it plays locally; index 0 has no cache
        // entry and streams.
        assertFalse(service.isStreaming());
        send(service, AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoadThenPlays() {
        AudioService service = service(AudioService.class);
        Playlist loaded = screenPlaylist();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        // The playlist id differs from what the service holds (none yet), and the PendingIntent is
        // how the service asks for that playlist to be loaded.
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, loaded.id);
        play.putExtra(AudioService.EXTRA_TITLE, "Stand-in Track Two");
        Intent load = new Intent("load").setClassName(context, OWNER + "_PlaylistManager");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, load, 0));
        service.onStartCommand(play, 0, 1);
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The last started service is the load intent, showing the PendingIntent was sent;
        // playback waits, so the service stays stopped.
        assertEquals("load", started.get(started.size() - 1).getAction());
        assertTrue(service.isStopped());

        // Hands the loaded playlist to the waiting play; after the idle it is playing index 1 of
        // that playlist.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(TRACK2, service.getCurrentItem().uri);
    }

    @Test
    public void playsAnAssetOfThePlaylistFolder() {
        // A provider answers every data source, so the asset's path gets media info whatever form
        // the player gives it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "bundled";
        builder.folder = "";
        Playlist playlist = builder.addTracks(new String[] {"bundled1.mp3"}, new String[] {"One"},
                new String[] {""}, new String[] {"asset"}).build();
        AudioService service = service(AudioService.class);
        service.setPlaylist(playlist);
        send(service, AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aTrackThatCannotPlayStopsBeforeTheErrorIsSent() {
        AudioService service = service(AudioService.class);
        // Makes the player's data source call throw for TRACK1, so preparation never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK1), new IllegalArgumentException("bad"));
        service.setPlaylist(screenPlaylist());
        send(service, AudioService.ACTION_PLAY, 0);
        // Stopped is broadcast before the error, whose message carries the track's title.
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Stopped",
                "ERROR Unable to play Stand-in Track One"), takeBroadcasts());
        // A failed track leaves the service with no current track.
        assertFalse(service.hasTrack());
    }
}
