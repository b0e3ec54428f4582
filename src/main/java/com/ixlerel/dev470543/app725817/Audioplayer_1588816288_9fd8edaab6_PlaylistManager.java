/*
 * Loads a saved playlist from a file, expands the current playlist with tracks taken from
 * string-array resources, and saves it, reporting each outcome through app-local broadcasts.
 * Requests arrive as intents carrying one of the ACTION_ constants plus extras; onHandleIntent
 * runs them one at a time on the IntentService worker thread, while onStartCommand handles a
 * cancel on the calling thread by setting a flag and cancelling the active loader or builder. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks work from any ContextWrapper without a service instance. The
 * loaded or expanded playlist is kept in a static field that callers read through
 * getCurrentPlaylist.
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

public class Audioplayer_1588816288_9fd8edaab6_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.action.CANCEL";

    // Receiver broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager.broadcast.ERROR";

    // Parameters
    public static final String EXTRA_FILENAME =
            "com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev470543.app725817.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev470543.app725817.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev470543.app725817.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev470543.app725817.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev470543.app725817.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev470543.app725817.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev470543.app725817.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.ixlerel.dev470543.app725817.PlaylistManager.extra.STATUS";

    /**
     * Also names the SharedPreferences file that holds the status, and is the base of
     * getActionPrefix.
     */
    public static final String PREFS_NAME =
            "com.ixlerel.dev470543.app725817.Audioplayer_1588816288_9fd8edaab6.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError and the NOT_LOADED broadcast
     * send its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand and never cleared in this class, so it stays
     * true for the rest of this instance's life; the LOAD and EXPAND branches both check it.
     */
    private volatile boolean cancelled;

    // Static helper methods
    public static String getActionPrefix() {
        // Returns PREFS_NAME followed by a dot.
        return PREFS_NAME + ".";
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is read however old its
     * timestamp is; without the extra the default would be one day.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588816288_9fd8edaab6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even after the
     * service has stopped; EXPANDING counts here and also in isSaving.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING   // saving a new list
                                                // or updating a loaded one
                || status == PlaylistStatus.EXPANDING); // saving a loaded list
                                                        // after expanding it
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    public Audioplayer_1588816288_9fd8edaab6_PlaylistManager() {
        super("Audioplayer_1588816288_9fd8edaab6_PlaylistManager");
    }

    /**
     * Runs on the worker thread for each queued intent in turn; an ACTION_CANCEL also reaches this
     * method after onStartCommand, but nothing is done for it here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default only applies when the extra is missing.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips the loader entirely and reports ERROR_LOADING
                // with an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Checked after loadPlaylist returns, so a cancel flag, a cancelled loader, or
                    // a cancelled builder left over from an earlier EXPAND in this instance all
                    // report CANCELLED_LOADING even if a playlist was read.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new list.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded: NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expansion always works on the static current playlist; with none loaded it ends
                // in ERROR_EXPANDING and an error broadcast with no playlist id.
                playlist = getCurrentPlaylist();
                if (playlist != null) {

                    playlistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is missing; all four are read
                    // below with getStringArray, so the extras must name string-array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save; a null filename keeps the extra's value,
                    // and if that is true savePlaylist then reports ERROR_SAVING because the
                    // filename is null.
                    boolean saveAfterExpanding = "".equals(filename)
                                                    ? false
                                                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked once before any building starts, and the current
                    // playlist is left unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;

                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Held in a field so onStartCommand and onDestroy can cancel it during
                            // addTracks or build; the new list keeps the old id, title,
                            // description, category, author and image URL and gains the tracks
                            // from the four arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                                           .build();

                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }

                    } else {
                        playlist = null;
                    }
    
                    // A builder cancelled during build overrides whatever build returned and
                    // reports CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // AudioService is told about the expanded list before the broadcast; an
                        // optional save afterwards moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist is; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast goes only to receivers inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a running loader is not told to cancel, so a write in progress can finish;
        // a pending or running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Intercepted here because onHandleIntent would only see the cancel after the current
            // job finished; the loader is stopped through its cancelMode and the builder through
            // cancel(), then the service asks to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }

    //region Helper Methods

    private void savePlaylist(Playlist playlist, String filename) {
        // Both a playlist and a non-empty filename are required; either missing sends an error
        // broadcast carrying the filename.
        if (playlist == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field, so a cancel or onDestroy afterwards acts on
        // this write.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                // The exception is printed and control falls through to the ERROR_SAVING report
                // below.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

        Playlist playlist = null;
        // Stored in the field before open so a cancel arriving while the file is opened can reach
        // it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before open, so time spent opening the file is not added to
                // the age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                long lastSaved = playlistLoader.timestamp;
                // A failed open reports ERROR_LOADING; a cancelled one leaves the status at
                // LOADING and returns null, and the caller's cancel check then reports
                // CANCELLED_LOADING.
                if (playlistLoader.isFailed() && !playlistLoader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return playlist;
                // Example with the one-day default of 86,400,000 ms: a file saved 3,600,000 ms ago
                // is read and marked FRESH, while one saved two days ago, or stamped in the future
                // so age is negative, is marked STALE and null is returned.
                long age = currentTime - lastSaved;

                if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Pass the loaded playlist to AudioService
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // A missing file returns null with NOT_FOUND, which the caller sends in the
                // NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and readStatus sees it at once.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored value stay the same.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    private static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        );
        if (settings != null) {
            // When no status has been stored yet the result is UNKNOWN.
            if (settings.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(
                        settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Always carries the status name; the filename and playlist id are added only when non-null,
     * so load and save errors carry the filename and expand errors the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    //endregion Helper Methods
}
