/*
 * Loads a playlist from a file, adds tracks from string-array resources to the shared current
 * playlist, and saves it back to a file, answering each request with a local broadcast. Requests
 * arrive as intents and run one at a time on the IntentService worker thread in onHandleIntent. A
 * cancel request is handled earlier, on the main thread in onStartCommand, by flagging the loader
 * or builder that is running. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * any context. The static currentPlaylist is replaced after a successful load or expand, and a
 * save request writes whatever it holds.
 */
package com.ixlerel.dev470543.app725817;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588816394_ca3e596d71_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and reachable through the static accessors; a save
     * request writes whatever it holds, which may be null.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These three fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread; status mirrors the value kept in shared
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /* set once a cancel request has been received */
    private volatile boolean cancelled;

    public Audioplayer_1588816394_ca3e596d71_PlaylistManager() {
        super(Audioplayer_1588816394_ca3e596d71_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request for this service; the zero max age turns off the age check in
     * loadPlaylist, so a file of any age is read.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.action.LOAD", null, context, Audioplayer_1588816394_ca3e596d71_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from the file with given name.
     * @return playlist object loaded from file, or null if the operation was not successful
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        // Kept in the field so that a cancel on the main thread, or onDestroy, can reach the
        // loader while open or read is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        Playlist playlist = null;
        try {
            // The time is taken before opening, and the file's age is measured from it back to the
            // loader's timestamp.
            final long now = System.currentTimeMillis();
            loader.open(this, fileName);
            // No status is set on this path; onHandleIntent later sees loader.isCancelled() and
            // reports CANCELLED_LOADING.
            if (loader.isCancelled()) return null;   // was cancelled while loading data
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            final long age = now - loader.timestamp;
            // A timestamp later than now gives a negative age and also counts as stale; with the
            // default max age of 86,400,000 ms, a file stamped 90,000,000 ms ago is stale and null
            // is returned.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE); // saved file too old
                return playlist;
            }
            // FRESH is set only after read returns, so a read that throws leaves the playlist null
            // with NOT_FOUND or ERROR_LOADING instead.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the string to use as a prefix for actions and broadcasts.
     * @return constant string prefix
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that a later SAVE or EXPAND request will work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it, ending in SAVED with a
     * PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an ERROR broadcast when an argument is
     * missing or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field while status is SAVING, which onDestroy checks so that it
        // leaves a write in progress alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated first because broadcastError and the not-loaded broadcast send
     * status.name(); callers set the status before they broadcast.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before setStatus returns and
        // readStatus in another context sees it.
        editor.commit();
    }

    /**
     * Sends the current status as the reason, adding the file name or the playlist id only when
     * given.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These static checks read the persisted status rather than the field, so they work without a
     * running service instance; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager", Context.MODE_PRIVATE);
        // Returns UNKNOWN when no status has ever been stored.
        if (prefs == null || !prefs.contains("STATUS")) return defaultStatus;
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so the file write is not cut off; a pending or running
        // load gets its cancel mode set instead.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time, in the order the intents were queued.
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.action.LOAD".equals(action)) {                               // load playlist
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME");
            // Without the extra the max age is one day; createLoadIntent always passes 0, which
            // turns the check off.
            final long maxAge = intent.getLongExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // loadPlaylist returns null for a cancel, a missing file, a stale file and a read
            // error; the checks below tell these apart.
            final Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even if
            // loadPlaylist returned a playlist.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // The STATUS extra carries the reason loadPlaylist set, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            if (playlist == null) {
                final Intent intentResult = new Intent();
                intentResult.setAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                intentResult.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.STATUS", status.name());
                intentResult.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intentResult);
                return;
            }
            if (playlist != null) {
                final Intent intentLoaded = new Intent();
                intentLoaded.setAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only on success; a failed load keeps the
                // previous one.
                currentPlaylist = playlist;
                intentLoaded.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME", fileName);
                intentLoaded.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(intentLoaded);
            }
        }
        else if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.action.EXPAND".equals(action)) {                        // expand playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared playlist, so a successful LOAD or a setCurrentPlaylist
            // call must come first.
            final Playlist currentPlaylist = Audioplayer_1588816394_ca3e596d71_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // Each extra names a string-array resource, and the four arrays are passed together to
            // addTracks.
            int filesResId = intent.getIntExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME");
            // A null file name passes this test, but savePlaylist then rejects it and sets
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The new builder copies the current playlist's id, title, folder, extra, path
                    // and file name, so only the tracks change.
                    builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                    if (builder != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        builder.folder = currentPlaylist.folder;
                        builder.extra = currentPlaylist.extra;
                        builder.path = currentPlaylist.path;
                        builder.fileName = currentPlaylist.fileName;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel from onStartCommand during addTracks or build is reported as
            // CANCELLED_EXPANDING rather than as an error.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Order: first the status and AudioService, then the shared playlist and the
            // PLAYLIST_EXPANDED broadcast, and last the optional save, which moves the status on
            // to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the newly built playlist.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
                final Intent intentExpanded = new Intent();
                intentExpanded.setAction("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                Audioplayer_1588816394_ca3e596d71_PlaylistManager.currentPlaylist = playlist;
                intentExpanded.putExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(intentExpanded);
            }
            if (saveAfterExpanding) savePlaylist(playlist, fileName);
        }
        else if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.action.SAVE".equals(action)) {                          // save playlist
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra("com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME");
            // Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        }
        else if ("com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.action.CANCEL".equals(action)) {                        // cancel loading/saving
            /* handled in onStartCommand() */
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before queueing, so a cancel reaches the work already running
        // instead of waiting behind it in the queue.
        if (intent != null && "com.ixlerel.dev470543.app725817.Audioplayer_1588816394_ca3e596d71.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This flag is only ever set, never cleared, so it stays on for the life of this
            // service instance.
            cancelled = true;
            if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            if (builder != null) builder.cancel();
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
