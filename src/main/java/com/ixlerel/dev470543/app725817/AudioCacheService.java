/*
 * Runs an Android service that holds the audio cache map for the current cache file and drives
 * downloads, saves and loads by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater with intents. Clients reach it through the AudioCacheController methods on the
 * binder or through start intents. Four local receivers, registered in onCreate, handle the result
 * broadcasts of those services. They update the map, the pending-download set and the foreground
 * notification, then rebroadcast under BROADCAST_PREFIX. currentFileName, cacheMap and the static
 * cacheMaps registry tie the map to a file name. savingFileName and loadingFileName stop duplicate
 * starts, and lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.ixlerel.dev470543.app725817;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController so that onBind can hand this same instance to clients, while
 * onStartCommand maps start intents onto the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted but change
     * nothing.
     */
    static final String ACTION_START = "com.ixlerel.dev470543.app725817.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.ixlerel.dev470543.app725817.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.ixlerel.dev470543.app725817.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "com.ixlerel.dev470543.app725817.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.ixlerel.dev470543.app725817.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.ixlerel.dev470543.app725817.AudioCache.action.DELETE";
    /**
     * Every outgoing broadcast action is this prefix plus one of the suffixes below, for example
     * BROADCAST_PREFIX + ".SAVED" after a confirmed save.
     */
    static final String BROADCAST_PREFIX = "com.ixlerel.dev470543.app725817.AudioCache.broadcast";
    static final String BROADCAST_SAVED = ".SAVED";
    static final String BROADCAST_LOADED = ".LOADED";
    static final String BROADCAST_DOWNLOADING = ".DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = ".DOWNLOADED";
    static final String BROADCAST_DELETED = ".DELETED";
    static final String BROADCAST_ALREADY_IN_CACHE = ".ALREADY_IN_CACHE";
    static final String BROADCAST_ERROR = ".ERROR";
    static final String BROADCAST_CANCELLED = ".CANCELLED";
    static final String BROADCAST_STATUS_CHANGE = ".STATUS_CHANGE";
    /**
     * Extra keys shared by this service's own broadcasts and by the intents it sends to and
     * receives from the downloader, saver, loader and updater services.
     */
    static final String INTENT_EXTRA_PREFIX = "com.ixlerel.dev470543.app725817.extra.";
    static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    static final String INTENT_EXTRA_FILE = INTENT_EXTRA_PREFIX + "FILE";
    static final String INTENT_EXTRA_FROM_URI = INTENT_EXTRA_PREFIX + "FROM_URI";
    static final String INTENT_EXTRA_TO_PATH = INTENT_EXTRA_PREFIX + "TO_PATH";
    static final String INTENT_EXTRA_ACCEPT_HEADER = INTENT_EXTRA_PREFIX + "ACCEPT_HEADER";
    static final String INTENT_EXTRA_ONLY_IF_CHANGED = INTENT_EXTRA_PREFIX + "ONLY_IF_CHANGED";
    static final String INTENT_EXTRA_AUTOPLAY = INTENT_EXTRA_PREFIX + "AUTOPLAY";
    static final String INTENT_EXTRA_AUTOPLAY_INTENT = INTENT_EXTRA_PREFIX + "AUTOPLAY_INTENT";
    static final String INTENT_EXTRA_MERGE_AND_DELETE = INTENT_EXTRA_PREFIX + "MERGE_AND_DELETE";
    static final String INTENT_EXTRA_KEY = INTENT_EXTRA_PREFIX + "KEY";
    static final String INTENT_EXTRA_PATH = INTENT_EXTRA_PREFIX + "PATH";
    static final String INTENT_EXTRA_TIMESTAMP = INTENT_EXTRA_PREFIX + "TIMESTAMP";
    static final String INTENT_EXTRA_ERROR_MESSAGE = INTENT_EXTRA_PREFIX + "ERROR_MESSAGE";
    static final String INTENT_EXTRA_OVERWRITE = INTENT_EXTRA_PREFIX + "OVERWRITE";

    /**
     * String list extra sent to FileDownloader; download fills it with MIME_TYPE_HTML only.
     */
    static final String INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES = INTENT_EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";

    static final String MIME_TYPE_HTML = "text/html";

    /**
     * Byte counts read as longs from PROGRESS broadcasts and cast to int for the notification
     * progress bar.
     */
    static final String INTENT_EXTRA_PROGRESS_BYTES = INTENT_EXTRA_PREFIX + "PROGRESS_BYTES";
    static final String INTENT_EXTRA_TOTAL_BYTES = INTENT_EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * Names the cache file that a download was started for; FileDownloaderReceiver compares it
     * with currentFileName to decide mustCache.
     */
    static final String INTENT_EXTRA_AUDIO_CACHE_FILENAME = INTENT_EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";

    /**
     * Prefix of SharedPreferences flag keys; a file named "a.cache" gets the key
     * "notfound_a.cache".
     */
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * Capacity given to every AudioCacheMap this service creates, through getDefaultCapacity.
     */
    private static final int DEFAULT_MAP_CAPACITY = 1024;

    /**
     * Static registry of maps keyed by cache file name, created on first registerCacheMap and so
     * shared by every instance of this service in the process; it stays null until something is
     * registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Empty string means no file has been chosen yet; setCurrentFile treats that case as a first
     * switch and merges the in-memory entries into the new file's map.
     */
    private String currentFileName;
    /**
     * File whose load is started once the saver reports saved, cancelled or error; startLoading
     * and the loader receiver reset it to "" when that file's load starts or finishes.
     */
    private String pendingFileName;
    private AudioCacheMap cacheMap;
    /**
     * Extra status listener that mapListener forwards to when it is not null.
     */
    private CacheStatusListener listener;
    /**
     * URIs whose download this service counts in activeDownloads; it is null instead of empty, so
     * isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last map change; the cache counts as changed while this is later than
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that the saver confirmed, copied from the SAVED broadcast.
     */
    private long lastSaveTime;
    /**
     * Name of the file whose save is in flight, or "" when none; it blocks a second save of the
     * same file and filters the saver's broadcasts.
     */
    private String savingFileName;
    /**
     * Name of the file whose plain load is in flight, or "" when none; it plays the same role for
     * the loader.
     */
    private String loadingFileName;
    /**
     * Number of downloads holding the service in the foreground; each startForegroundNotification
     * adds one and each onDownloadFinished removes one.
     */
    private int activeDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Instance field initializers, including mapCallback, run before this body, so the callback
     * passed to the first map is already set; the status listener is attached later in onCreate.
     */
    public AudioCacheService() {
        currentFileName = "";
        pendingFileName = "";
        cacheMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);
    }

    /**
     * Puts the service in the foreground and counts one more active download.
     *
     * @param notif The Notification used to indicate the service is running
     */
    private void startForegroundNotification(Notification notif) {
        // Each call must be paired with exactly one later onDownloadFinished, or the service stays
        // in the foreground.
        activeDownloads++;
        // The same notification id is used for every call and by the PROGRESS handler, so all
        // downloads share one notification.
        startForeground(R.id.audio_download_notification, notif);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this instance on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Sets the static cache directory to the "audio_cache" folder under the app's private
        // files directory on every create.
        CacheSettings.cacheDirectory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        // Notification channels exist only from Android O; the id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance plus no lock screen display, badge, lights or vibration keeps the
            // download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map set to null by an earlier onDestroy or equal to AudioCacheMap.EMPTY is replaced,
        // so the code below always has a real map to attach to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);
        }
        // Attaching mapListener is what makes map status changes advance lastChangeTime and
        // produce STATUS_CHANGE broadcasts.
        cacheMap.statusListener = mapListener;

        // Each receiver is registered only while its field is null, and onDestroy sets the field
        // back to null, so a receiver is never registered twice.
        if (fileDownloaderReceiver == null) {
            // Listens to all five FileDownloader results: downloading, downloaded, progress,
            // cancelled and error.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app725817.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev470543.app725817.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app725817.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Registering the saver receiver also resets savingFileName, so a name left from
            // before cannot block the first save.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app725817.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev470543.app725817.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev470543.app725817.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app725817.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Same reset for loads, so the first startLoading of any file is accepted.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app725817.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev470543.app725817.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app725817.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so late results can no longer reach a
        // service that is being destroyed.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets saveCurrentCache below start a save even if a save
            // of the same file was in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only when the map changed since the last confirmed save; its SAVED broadcast is no
        // longer received because the saver receiver is already gone.
        saveCurrentCache();

        // The map may stay in the static registry after this, so its callbacks into this service
        // are detached first.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // do nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Without a filename extra the current file is used; if both are empty,
            // startSavingCache ignores the request.
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // The flag defaults to false, so a save request is carried out even when nothing
            // changed unless the sender asks otherwise.
            boolean onlyIfChanged = intent.getBooleanExtra(INTENT_EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isCacheChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback to the current file as for saving; startLoading ignores an empty name
            // or a file already loading.
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // do nothing
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // overwrite and autoplay default to false and the pending autoplay intent may be
            // missing.
            download(
                    intent.getStringExtra(INTENT_EXTRA_FROM_URI),
                    intent.getBooleanExtra(INTENT_EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(INTENT_EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ACTION_DELETE)) {
            // The item URI travels in the FROM_URI extra; deleteCachedFile ignores null or empty
            // values.
            deleteCachedFile(intent.getStringExtra(INTENT_EXTRA_FROM_URI));
        }

        // The service is not recreated after the process is killed unless new start intents
        // arrive.
        return Service.START_NOT_STICKY;
    }

    private void updateLastSaveTime(long saveTime) {
        lastSaveTime = saveTime;
    }

    private void updateLastChangeTime() {
        // Uses wall-clock milliseconds, the same clock as the save timestamp in startSavingCache,
        // so the two can be compared.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Example: a change at 1000 and a save started at 1200 and confirmed give false; a further
     * change at 1300 during that save gives true again.
     */
    private boolean isCacheChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The builder is created once and reused, so text and progress set for one notification carry
     * into the next build unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles AudioCacheSaver results, acting only on the file named in savingFileName and
     * ignoring results for any other file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev470543.app725817.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime forward, to the time the save was
                    // started. Cancelled and failed saves leave the cache marked as changed.
                    updateLastSaveTime(intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0));
                    broadcastSaved(filename);
                    savingFileName = "";
                    // Whether the save succeeded, was cancelled or failed, a load queued in
                    // pendingFileName is started once the save is over; clearing it again covers
                    // the case where startLoading skipped the file because it was already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev470543.app725817.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev470543.app725817.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A download counts as this cache's when it was tagged with
     * the current file name or its URI is already in the current map; otherwise only DOWNLOADED is
     * acted on, by handing the result to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a broadcast tagged "a.cache" while currentFileName is "a.cache" gives
            // mustCache true; one tagged "b.cache" or untagged gives false.
            boolean mustCache = (audioCacheFilename != null) && audioCacheFilename.equals(currentFileName);

            if ("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads started by other clients become pending here too, and count as
                        // active, since their finish will then also call onDownloadFinished.
                        if (!isPendingDownload(fromUri)) {
                            startForegroundNotification(getNotificationBuilder().setContentText("").build());
                        }
                        // Adding to the set is idempotent, so a repeated DOWNLOADING broadcast for
                        // a URI cannot count it twice.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                        // A completed download is pinned before its status becomes DOWNLOADED.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(INTENT_EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay intent is no longer valid; skip it
                                }
                            }
                        }

                        // Computed before removePendingDownload, because after removal
                        // isPendingDownload would always be false.
                        boolean finishDownload = mustCache || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finishDownload) {
                            onDownloadFinished();
                        }
                    }

                    // Runs whenever mustCache is false, including after the block above handled a
                    // URI found in the current map; startSetDownloaded does nothing when the
                    // tagged file name is null or empty.
                    if (!mustCache) {
                        String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                        startSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra(INTENT_EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(INTENT_EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                        // Shows only the last path segment, for example "abc.mp3" for a path
                        // ending in "/audio_cache/abc.mp3", or no text when the path is missing.
                        String filename = (toPath != null) ? getFileNameFromPath(toPath) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the id of the foreground notification, so this updates it in place
                        // instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Only downloads counted by this service release the foreground count; the
                        // status is set to CANCELLED either way.
                        if (mustCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }

            if ("com.ixlerel.dev470543.app725817.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);
                        // A non-empty message from the downloader is passed on; otherwise a plain
                        // error broadcast is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorWithMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (mustCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the ArraySet on first use; the set holds each URI once.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            // Drops the set once it is empty, keeping the invariant that an existing set is never
            // empty.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Clamps the counter at zero; when the last counted download ends, the cache is saved if it
     * changed and the foreground notification is removed.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Takes the text after the last forward slash, or after the last backslash only when there is
     * no forward slash. Example: "x/y/abc.mp3" gives "abc.mp3", "c:\a\b.mp3" gives "b.mp3", and
     * "abc.mp3" is returned unchanged.
     */
    private static String getFileNameFromPath(String path) {
        if (path == null)
            return "";

        int separator = path.lastIndexOf('/');
        if (separator < 0) {
            separator = path.lastIndexOf('\\');
        }

        if (separator >= 0) {
            path = path.substring(separator + 1);
        }
        return path;
    }

    /**
     * Puts the map under the file name, or removes the entry when map is null; a null or empty
     * name is ignored, and a later put for the same name replaces the earlier map.
     */
    static public void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // The registry is a ConcurrentHashMap, so it can be read and written from other
            // threads.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unregistered name, or before the registry exists.
     */
    static public AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Writes a true flag under "notfound_" plus the name into the preferences file named after
     * this class; apply writes to disk in the background. Being static with a context parameter
     * lets the loader receiver call it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = NOT_FOUND_KEY_PREFIX + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false, so requestLoad can skip files
     * already known to be missing or merged.
     */
    private boolean isMarkedNotFound(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = NOT_FOUND_KEY_PREFIX + filename;
                result = prefs.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Handles AudioCacheLoader results. Merge-and-delete loads, which come from requestLoad, are
     * handled apart from plain loads, and only plain loads are tracked through loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev470543.app725817.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            INTENT_EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // The broadcasts after the merge are sent only when mergeAndDeleteFile
                        // found a registered map for the file.
                        if (mergeAndDeleteFile(filename)) {
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Passing true makes switchToFile merge the in-memory entries into the map
                        // found for this file.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // The merged map differs from the last saved state, so it is marked as
                        // changed.
                        updateLastChangeTime();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev470543.app725817.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev470543.app725817.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        INTENT_EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // The flag stops requestLoad from asking again for a file that does not exist.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev470543.app725817.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        INTENT_EXTRA_MERGE_AND_DELETE, false);
                // Errors in merge loads are dropped; only errors for the plain load in flight are
                // reported.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which are keyed by item key rather than by file name, and
     * releases the foreground count for keys that are pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev470543.app725817.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(INTENT_EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra(INTENT_EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(
                            INTENT_EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                INTENT_EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay intent is no longer valid; skip it
                            }
                        }
                    }
                    // Every SAVED result is reported as downloaded, but only a pending key also
                    // ends one counted download.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.ixlerel.dev470543.app725817.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(INTENT_EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.ixlerel.dev470543.app725817.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(INTENT_EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Makes newFileName current. If it has no registered map, a new map is registered at once and
     * a load is started to fill it. If newFromLoaded is true, the old in-memory map is merged into
     * the new or registered map.
     */
    private void switchToFile(String newFileName, boolean newFromLoaded) {
        // A map registered under the new name takes precedence over creating a fresh one.
        final AudioCacheMap newMap = getCacheMap(newFileName);
        if (newMap == null) {
            final AudioCacheMap oldMap = cacheMap;
            // The constructor sets the delete callback, so only the status listener needs to be
            // attached here.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);
            cacheMap.statusListener = mapListener;
            if (newFromLoaded && (oldMap != null)) {
                cacheMap.mergeFrom(oldMap);
            }
            // Registered before the load starts, so getCacheMap finds this map under the new name
            // while the load is running.
            registerCacheMap(newFileName, cacheMap);
            startLoading(newFileName);
        } else {
            // A registered map may have had its callbacks cleared by an earlier onDestroy, so both
            // are attached again before it becomes current.
            newMap.deleteCallback = mapCallback;
            newMap.statusListener = mapListener;
            // The identity check keeps a map from being merged into itself.
            if (newFromLoaded && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = newFileName;
    }

    /**
     * Adopts the registered map of another file: the current map is merged into it, it becomes
     * current and is registered under currentFileName, and the other file is deleted from app
     * storage, flagged not found and removed from the registry. Returns false for an empty name,
     * the current file's own name, or a file with no registered map.
     */
    private boolean mergeAndDeleteFile(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap removedMap = getCacheMap(filename);
            if (removedMap != null) {
                removedMap.deleteCallback = mapCallback;
                removedMap.statusListener = mapListener;
                if (removedMap != cacheMap && cacheMap != null) {
                    removedMap.mergeFrom(cacheMap);
                }
                cacheMap = removedMap;
                registerCacheMap(currentFileName, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean isSuccess) {
                            // the result of deleting the merged cache file is ignored
                        }
                    }).execute(path);
                }

                // Flagged so that requestLoad never schedules this merged file again.
                markNotFound(this, filename);

                // Removed last, after the map has been re-registered under the current name, so
                // the adopted map stays reachable through the registry.
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Saves the current in-memory map under the given name, whatever file is current.
     */
    private void saveCache(String filename) {
        startSavingCache(filename, cacheMap);
    }

    private void saveCurrentCache() {
        if (isCacheChanged()) {
            startSavingCache(currentFileName, cacheMap);
        }
    }

    /**
     * Ignores empty names, a null map, and a file that is already saving. The map is registered
     * under the name before the saver starts, and the start time put in the intent becomes
     * lastSaveTime when the SAVED broadcast arrives.
     */
    private void startSavingCache(String filename, AudioCacheMap fromMap) {
        if (filename != null && filename.length() > 0 &&
                fromMap != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, fromMap);
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
            intent.putExtra(INTENT_EXTRA_TIMESTAMP, System.currentTimeMillis());
            savingFileName = filename;
            // Started as a foreground service, which Android O and later require for services
            // started from the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores empty names and a file already loading. The file becomes loadingFileName before the
     * loader starts, so its result broadcasts are recognized.
     */
    void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            // A queued load for the same file is satisfied by this start, so the queue entry is
            // cleared.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Does nothing unless file name, key and path are all non-empty.
     */
    private void startSetDownloaded(String filename, String key, String path, Intent srcIntent) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.ixlerel.dev470543.app725817.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (srcIntent != null) {
                // All of the downloader's extras, such as autoplay and the autoplay intent, are
                // copied first so that the three explicit values below override any same-named
                // extras.
                intent.putExtras(srcIntent.getExtras());
            }
            intent.putExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME, filename);
            intent.putExtra(INTENT_EXTRA_KEY, key);
            intent.putExtra(INTENT_EXTRA_PATH, path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Package-private accessor so that every map this service creates uses the same capacity.
     */
    static int getDefaultCapacity() {
        return DEFAULT_MAP_CAPACITY;
    }

    /**
     * Every status change in the current map marks the cache as changed, is rebroadcast as
     * STATUS_CHANGE and is passed on to listener when one is set.
     */
    private CacheStatusListener mapListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            updateLastChangeTime();
            broadcastStatusChange(uri, state);

            if (listener != null)
                listener.onStatusChanged(uri, state);
        }
    };

    /**
     * Reports the result of a file deletion done by the map as either a DELETED broadcast or an
     * error naming the file.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {

        @Override
        public void onFileDeleted(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Each broadcast helper sends a local broadcast with the DEFAULT category, matching the
     * category that the receivers in this service also add to their filters.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by enum name, so receivers compare strings rather than enum values.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        intent.putExtra(INTENT_EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE extra instead of a message, so listeners cannot tell which item
        // failed.
        intent.putExtra(INTENT_EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorWithMessage(String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorWithMessage(String uri, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(INTENT_EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The name must not be null because its length is read at once. Re-selecting the current file
     * does nothing. With no file chosen yet, the in-memory entries are merged into the new file's
     * map. Otherwise the old map is registered and saved under the old name, and the new file is
     * opened without a merge.
     */
    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Registering before saving keeps the old map reachable under its name after
                // cacheMap is replaced.
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null, which switches without saving anything.
            switchToFile(filename, false);
        }
    }

    /**
     * Asks for a merge-and-delete load of another file; the loader receiver merges it into the
     * current map. Empty names, flagged files and the current file are skipped.
     */
    @Override
    public void requestLoad(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(filename)) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    intent.putExtra(INTENT_EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when the item is already cached, is already pending, or a download has started,
     * and false when nothing could start.
     */
    @Override
    public boolean download(String uri, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URI returns true at once without counting another active download or sending
        // another request.
        if (isPendingDownload(uri)) {
            return true;
        }

        // This counts one active download before any check below. Every later return that does not
        // lead to a downloader broadcast finishes it again.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && uri != null && uri.length() > 0) {
            String cachePath;
            // When overwrite is false, an item that is ready and still on disk is reported as
            // already cached, and no download starts.
            if (!overwrite) {
                if (cacheMap.isReady(uri)) {
                    cachePath = cacheMap.getFilePath(uri);
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, cachePath);
                        onDownloadFinished();
                        return true;
                    }
                }
            }
            // When downloads are not allowed the method falls through to the failure path below.
            if (CacheSettings.isDownloadAllowed()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                File dir = new File(cacheMap.getCacheDirectory());
                dir.mkdirs();
                // The temporary path is stored as the item's file path before the request starts,
                // so the downloader writes to the path recorded in the map.
                cachePath = cacheMap.getTempFilePath(uri);
                cacheMap.setFilePath(uri, cachePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(INTENT_EXTRA_FROM_URI, uri);
                intent.putExtra(INTENT_EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                intent.putExtra(INTENT_EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(INTENT_EXTRA_AUTOPLAY, autoplay);
                // Tagging the request with the current file name is what gives mustCache true in
                // FileDownloaderReceiver.
                intent.putExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(INTENT_EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(INTENT_EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets false here, whatever overwrite value this method was
                // given.
                intent.putExtra(INTENT_EXTRA_OVERWRITE, false);
                // HTML responses are rejected, since they are not audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add(MIME_TYPE_HTML);
                intent.putStringArrayListExtra(INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptableMimeTypes);
                startService(intent);
                // Marking the URI pending keeps the active count from being raised again when the
                // DOWNLOADING broadcast arrives.
                addPendingDownload(uri);

                return true;
            }
        }
        // Ends the download counted at the start, because no broadcast will arrive for it.
        onDownloadFinished();
        return false;
    }

    @Override
    public boolean startDownload(String uri) {
        // Download without overwrite or autoplay.
        return download(uri, false, false, null);
    }

    @Override
    public void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast
        // then updates the status and the active count.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState itemState = cacheMap.getStatus(uri);
            if (itemState == CacheItem.CacheState.QUEUED
                    || itemState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev470543.app725817.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(INTENT_EXTRA_FROM_URI, uri);
                intent.putExtra(INTENT_EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as a ready item is found, before the asynchronous delete finishes; its
     * outcome arrives later as a DELETED or error broadcast. Returns false for a null map, an
     * empty URI, downloads not allowed, or an item that is not ready.
     */
    @Override
    public boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isDownloadAllowed()) {
                if (cacheMap.isReady(uri)) {
                    final String path = cacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean isSuccess) {
                                    if (isSuccess) {
                                        // After a successful delete the item is unpinned and set
                                        // to READY.
                                        cacheMap.setPinned(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A file already missing from disk gets the same map update but no
                            // broadcast.
                            cacheMap.setPinned(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Before onCreate or after onDestroy, the read methods answer with an empty item, false or an
     * empty string instead of calling the map.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.createEmpty();
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public boolean isCacheReady(String key) {
        if (cacheMap != null) {
            return cacheMap.isReady(key);
        }
        return false;
    }

    @Override
    public String getCacheKey(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheKey(key);
        }
        return "";
    }

    @Override
    public String getCachedFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * The write methods below do nothing when there is no map, for example after onDestroy.
     */
    @Override
    public void setItemState(String key, int position, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemState(key, position, state);
        }
    }

    @Override
    public void setItemPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }
}
