/*
 * Exercises caching end to end: an AudioCacheService is created for each test and pointed at a
 * cache file, and the helper services it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) are taken from Robolectric's started-service queue and run
 * synchronously through onHandleIntent. A local-broadcast receiver records each cache broadcast by
 * the suffix after BROADCAST_PREFIX, so tests assert exact sequences. AsyncTasks run inline
 * through an overridden executor, and one HTTP server, started for the whole class, serves a
 * track, an open-ended stream and a page. Most tests inspect the cache map both live and after
 * reloading it from disk.
 */
package com.ixlerel.dev470543.app725817;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Caching through AudioCacheService and the services it starts, against the stand-in
 * server. Started services are run here in the order they were started, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The track's bytes come from stubs/www and its length is checked; /live runs until cancelled
     * or the server stops; page.html is a page the downloader is expected to refuse.
     */
    private static final String TRACK = "http://localhost:" + StandInServer.PORT + "/track1.mp3";
    private static final String LIVE = "http://localhost:" + StandInServer.PORT + "/live";
    private static final String PAGE = "http://localhost:" + StandInServer.PORT + "/page.html";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Shared by all tests in the class and started only once.
     */
    private static StandInServer server;

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;
    private final List<String> broadcasts = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The path is relative to the working directory the tests run in.
        server = StandInServer.start(new File("stubs/www"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Runs each AsyncTask's background work at once on the calling thread, so results are in
        // place when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache-map registry is static and survives between tests; registering null under
        // CACHE_FILE keeps a map left by an earlier test from being reused.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {".SAVED", ".LOADED", ".DOWNLOADING", ".DOWNLOADED", ".DELETED",
                ".ALREADY_IN_CACHE", ".ERROR", ".CANCELLED"}) {
            // Each action is BROADCAST_PREFIX plus one of these suffixes.
            filter.addAction(AudioCacheService.BROADCAST_PREFIX + name);
        }
        // Needed for any broadcast that carries CATEGORY_DEFAULT, since a filter must hold every
        // category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records only the suffix, such as ".DOWNLOADED".
                broadcasts.add(intent.getAction().substring(AudioCacheService.BROADCAST_PREFIX.length()));
            }
        };
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
        // Choosing the file starts its load; running that load, then clearing, keeps the setup's
        // own broadcasts out of each test's checks.
        service.setCurrentFile(CACHE_FILE);
        runStartedServices();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Otherwise the receiver stays in the process-wide manager and records the next test's
        // broadcasts.
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        controller.destroy();
    }

    /** Runs every service started so far, and those they start, replying on the main thread. */
    private List<String> runStartedServices() {
        List<String> ran = new ArrayList<>();
        Intent intent;
        // The queue is taken in start order, and services started while one runs join its end, so
        // the loop also runs follow-ups such as the saver after a download.
        while ((intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Short names are recorded whether or not they match one of the four branches;
            // unmatched ones are listed but not run.
            String name = intent.getComponent().getShortClassName();
            ran.add(name.substring(name.lastIndexOf('.') + 1));
            if (name.endsWith("FileDownloader")) {
                // Each intent gets a fresh instance whose onHandleIntent runs on the test thread,
                // as its worker thread would.
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheLoader")) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheUpdater")) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            // Lets replies posted to the main thread, such as map updates and broadcasts, land
            // before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    private AudioCacheMap load(String filename) {
        // Runs a loader directly, then reads the map it registered under that name.
        Intent intent = new Intent().putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, filename);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
        return AudioCacheService.getCacheMap(filename);
    }

    private File download(String uri) {
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.INTENT_EXTRA_FROM_URI, uri), 0, 1);
        runStartedServices();
        // The path the map's getTempFilePath gives for the uri is what the tests check as the
        // downloaded file.
        return new File(service.getCacheMap(CACHE_FILE).getTempFilePath(uri));
    }

    @Test
    public void downloadLandsInCacheDirAndTheSavedMapLoadsBack() {
        File file = download(TRACK);

        // The file sits directly in the service's cache directory.
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertEquals(new File("stubs/www/track1.mp3").length(), file.length());
        CacheItem item = service.getCacheItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned && service.isCacheReady(TRACK));
        assertEquals(file.getAbsolutePath(), service.getCachedFilePath(TRACK));
        // The saver runs after the download, so ".SAVED" comes last.
        assertEquals(List.of(".DOWNLOADING", ".DOWNLOADED", ".SAVED"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());
        // No notification is left behind once the download ends.
        assertEquals(0, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Reloading the saved file shows state, pin and path all written to disk.
        CacheItem loaded = load(CACHE_FILE).getItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        assertTrue(loaded.pinned);
        assertEquals(file.getAbsolutePath(), loaded.filePath);
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() {
        download(TRACK);
        broadcasts.clear();

        // The track is already ready, so the service answers at once and starts no FileDownloader.
        assertTrue(service.download(TRACK, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(".ALREADY_IN_CACHE"), broadcasts);
        assertFalse(runStartedServices().contains("FileDownloader"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeLeavesNoFile() {
        // Its content type is refused, so neither the file nor its ".part" partial copy remains.
        File file = download(PAGE);

        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(PAGE).state);
        assertFalse(service.isCacheReady(PAGE));
        assertEquals(List.of(".DOWNLOADING", ".ERROR", ".SAVED"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        FileDownloader.ProgressReporter reporter = downloader.new ProgressReporter(TRACK, new Intent());
        // Marked cancelled before the transfer starts, so download returns false and leaves no
        // file.
        reporter.cancelled = true;
        File target = new File(service.getFilesDir(), "cancelled.mp3");

        assertFalse(HttpDownloader.download(TRACK, target, "audio/*",
                Collections.singletonList("text/html"), reporter));

        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void cancelQueuedBehindTheRunningDownloadIsNoError() {
        assertTrue(service.startDownload(TRACK));
        service.cancelDownload(TRACK);

        // The cancel travels as a second FileDownloader intent; run in start order, it arrives
        // after the download has finished, so the item stays DOWNLOADED and no ERROR is sent.
        assertEquals(List.of("FileDownloader", "FileDownloader", "AudioCacheSaver"), runStartedServices());

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);
        assertFalse(broadcasts.contains(".ERROR"));
    }

    @Test
    public void cancelStopsARunningStreamDownloadAtOnce() throws Exception {
        assertTrue(service.startDownload(LIVE));
        Application app = RuntimeEnvironment.getApplication();
        // The download intent is taken here and run on its own thread, since the live stream never
        // ends by itself.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Runs on its own thread, as the service's worker does; the server's stop ends it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        // A daemon thread cannot keep the test JVM alive if the worker hangs.
        worker.setDaemon(true);
        worker.start();
        // DOWNLOADING shows the worker is inside the transfer before the cancel is sent.
        waitForState(LIVE, CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(LIVE);
        // The cancel intent reaches the same downloader's onStartCommand from the test thread
        // while its worker is still inside onHandleIntent; the worker must then stop and mark the
        // item CANCELLED.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitForState(LIVE, CacheItem.CacheState.CANCELLED);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(LIVE).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void waitForState(String uri, CacheItem.CacheState state) throws InterruptedException {
        // Waits at most 300 × 10 ms = 3 s, idling the looper so the worker's posted state changes
        // land; on timeout it returns quietly and the next assertion reports it.
        for (int i = 0; i < 300 && service.getCacheItem(uri).state != state; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        File file = download(TRACK);
        broadcasts.clear();

        // Deleting needs no helper service; one idle delivers ".DELETED".
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.INTENT_EXTRA_FROM_URI, TRACK), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCacheReady(TRACK));
        assertEquals(List.of(".DELETED"), broadcasts);
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedByTheUpdater() {
        assertTrue(service.startDownload(TRACK));
        // Switching before the download runs means it finishes for a file that is no longer
        // current, so AudioCacheUpdater writes the result into CACHE_FILE instead.
        service.setCurrentFile("other.dat");

        assertTrue(runStartedServices().contains("AudioCacheUpdater"));

        assertTrue(load(CACHE_FILE).isReady(TRACK));
        assertTrue(broadcasts.contains(".DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemsAddedBeforeAFileIsChosenAreKept() {
        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        // No cache file has been chosen yet when this download is queued.
        assertTrue(fresh.get().startDownload(TRACK));

        fresh.get().setCurrentFile("fresh.dat");

        // Checked right after choosing the file and before any started service runs: the queued
        // item is still there.
        assertEquals(CacheItem.CacheState.QUEUED, fresh.get().getCacheItem(TRACK).state);
        fresh.destroy();
    }

    @Test
    public void fullMapDropsAnUnpinnedItemAndItsFile() throws Exception {
        File file = new File(service.getFilesDir(), "old.mp3");
        assertTrue(file.createNewFile());
        List<String> deleted = new ArrayList<>();
        // Holds at most 2 items; the callback gets key, file name and success for each dropped
        // item.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, success) -> deleted.add(key + success));
        map.setPinned("a", true);
        map.setFilePath("b", file.getPath());

        // A third item overflows the map: pinned "a" stays, unpinned "b" is dropped, its file
        // deleted and the callback told "b" + true.
        map.setStatus("c", CacheItem.CacheState.QUEUED);

        assertTrue(map.contains("a") && map.contains("c"));
        assertFalse(map.contains("b") || file.exists());
        assertEquals(List.of("btrue"), deleted);
    }

    @Test
    public void legacyFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap();
        legacy.setFilePath(PAGE, "/cached/page.mp3");
        legacy.setPinned(PAGE, true);
        // Writes a map with one pinned entry under a second file name, to be merged into the
        // current map.
        legacy.save(service, "legacy_cache.dat", new DownloadTask());

        service.requestLoad("legacy_cache.dat");
        runStartedServices();

        // After the load the legacy entry is in the current map, the legacy file is deleted and
        // its registry entry is gone.
        assertTrue(service.isCacheReady(PAGE));
        assertEquals(List.of(".LOADED"), broadcasts);
        assertFalse(service.getFileStreamPath("legacy_cache.dat").exists());
        assertNull(AudioCacheService.getCacheMap("legacy_cache.dat"));
        service.requestLoad("legacy_cache.dat");
        // With the file gone, a second request starts no service.
        assertTrue(runStartedServices().isEmpty());
    }
}
